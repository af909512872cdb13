/*
 * Marker with no members; it bounds the context type every prompt schema uses.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.schema

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
interface PromptContext
