/*
 * An empty object whose class names the logger for the Sweep prompt helpers.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.schema.prompts.sweep

internal object SweepPromptFamilySupportLogHolder
