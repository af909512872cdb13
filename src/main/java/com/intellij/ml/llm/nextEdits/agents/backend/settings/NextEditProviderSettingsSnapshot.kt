/*
 * Holds a read-only copy of the next-edit provider settings: the selected provider plus one nested
 * record per provider kind. Numeric limits such as maxTokens stay as the raw strings, with no
 * parsing or validation here.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.settings

import com.intellij.ml.llm.core.providers.ThirdPartyLLMProfileId
import com.intellij.ml.llm.nextEdits.backend.settings.NextEditProviderSettings
import org.jetbrains.annotations.ApiStatus

/** Backend-side snapshot of provider settings, with secrets already resolved to status flags. */
@ApiStatus.Internal
internal data class NextEditProviderSettingsSnapshot(
  val selectedProvider: NextEditProviderSettings.SelectedProvider,
  val mercury: Mercury,
  val mistral: Mistral,
  val deepSeek: DeepSeek,
  val openAiCompatible: OpenAiCompatible,
) {
  @ApiStatus.Internal
  internal data class Mercury(
    val model: String,
    val mode: MercuryMode,
    val apiKeyConfigured: Boolean,
  )

  @ApiStatus.Internal
  internal data class Mistral(
    val baseUrl: String,
    val model: String,
    val maxTokens: String,
    val apiKeyConfigured: Boolean,
  )

  @ApiStatus.Internal
  internal data class DeepSeek(
    val model: String,
    val maxTokens: String,
    val apiKeyConfigured: Boolean,
  )

  /**
   * modelId may be null; resolvedModelName uses it only when model is blank.
   */
  @ApiStatus.Internal
  internal data class OpenAiCompatible(
    val baseUrl: String,
    val model: String,
    val providerId: String,
    val modelId: ThirdPartyLLMProfileId?,
    val maxTokens: String,
    val maxOutputTokens: String,
    val schemaId: String,
    val apiKeyConfigured: Boolean,
  )
}
