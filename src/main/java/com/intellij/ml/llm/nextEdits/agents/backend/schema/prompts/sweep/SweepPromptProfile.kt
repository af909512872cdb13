/*
 * Bundles a preset id with window, prefill, context and request-default settings.
 * buildSweepSemanticContext reads only presetId, and only for log messages.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.schema.prompts.sweep

import com.intellij.ml.llm.nextEdits.agents.backend.schema.createFrom.NesSchemaContextProfile
import com.intellij.ml.llm.nextEdits.agents.backend.schema.openai.NesOpenAiRequestDefaults
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
data class SweepPromptProfile(
  val presetId: String,
  val windowPolicy: SweepWindowPolicy,
  val prefillPolicy: SweepPrefillPolicy,
  val contextProfile: NesSchemaContextProfile,
  val transportDefaults: NesOpenAiRequestDefaults,
)
