package com.intellij.ml.llm.nextEdits.agents.backend.schema
