/*
 * Exposes the OpenAI-compatible provider settings as computed getters that re-read the settings
 * manager's current snapshot on each access, so nothing is cached here. Text values pass through
 * nullize and toIntOrNull, so empty or non-numeric inputs become null. The schema comes from the
 * configured id or the model name, and the token budget derived from it is reported only while the
 * OpenAI-compatible provider is selected.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.settings

import com.intellij.ml.llm.nextEdits.agents.backend.schema.openai.NesOpenAiResolvedTokenBudget
import com.intellij.ml.llm.nextEdits.common.settings.NextEditConfiguredProvider
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.text.nullize
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
object NextEditOpenAiSettings {
  /**
   * Each read fetches a fresh snapshot, so a getter that reads it several times may see different
   * snapshots if settings change in between.
   */
  private val providerSettingsSnapshot
    get() = NextEditProviderSettingsManager.getInstance().snapshot

  val baseUrl: String?
    get() = providerSettingsSnapshot.openAiCompatible.baseUrl.nullize()

  // Optional user-configured upper bound for the context window.
  val maxContextTokensUpperBound: Int?
    get() = providerSettingsSnapshot.openAiCompatible.maxTokens.nullize()?.toIntOrNull()

  // An explicitly configured schema has the highest priority; otherwise the model name is routed.
  val schema: NextEditOpenAiPromptSchema
    get() = resolveConfiguredOpenAiSchema(providerSettingsSnapshot.openAiCompatible.schemaId, model.orEmpty())

  /**
   * An entry such as "abc" or "" becomes null, leaving the schema's defaults in charge.
   */
  private val configuredMaxOutputTokens: Int?
    get() = providerSettingsSnapshot.openAiCompatible.maxOutputTokens.nullize()?.toIntOrNull()

  val effectiveTokenBudget: NesOpenAiResolvedTokenBudget?
    get() {
      // Computes the prompt/output split from the selected schema and user-configured limits;
      // only available while the OpenAI-compatible provider is selected.
      val schema = NextEditOpenAiSettings.schema
      val tokenBudget = schema.resolveTokenBudget(
        configuredModelContextUpperBoundTokens = maxContextTokensUpperBound,
        configuredMaxOutputTokens = configuredMaxOutputTokens
      )
      // The budget is computed even when another provider is selected and then discarded as null.
      return tokenBudget.takeIf {
        providerSettingsSnapshot.selectedProvider.kind == NextEditConfiguredProvider.OPENAI_COMPATIBLE
      }
    }

  val effectivePromptTokens: Int?
    get() = effectiveTokenBudget?.promptTokens

  val model: String?
    get() = providerSettingsSnapshot.openAiCompatible.resolvedModelName().nullize()
  /**
   * Read from the registry rather than the provider snapshot; a non-numeric value yields null.
   */
  val timeoutMs: Int? get() = Registry.stringValue("llm.nextEdit.openai.timeout").nullize()?.toIntOrNull()
  /**
   * Unlike effectiveMaxOutputTokens, this always has a value and does not depend on which provider
   * is selected.
   */
  val maxOutputTokens: Int
    get() = configuredMaxOutputTokens ?: schema.defaultMaxOutputTokens

  val effectiveMaxOutputTokens: Int?
    get() = effectiveTokenBudget?.maxOutputTokens
}
