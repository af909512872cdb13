package com.intellij.ml.llm.nextEdits.agents.backend.settings

import com.intellij.ml.llm.nextEdits.backend.history.NextEditTemporalHistoryProfile
import com.intellij.ml.llm.nextEdits.common.settings.NextEditConfiguredProvider

/**
 * Builds the immutable snapshot from persisted state. Blank Mercury and DeepSeek model names fall
 * back to fixed defaults; other providers' fields are copied unchanged, even when blank.
 */
internal fun NextEditProviderSettingsManager.State.toSnapshot(): NextEditProviderSettingsSnapshot {
  return NextEditProviderSettingsSnapshot(
    selectedProvider = selectedProvider.toSelectedProvider(),
    mercury = NextEditProviderSettingsSnapshot.Mercury(
      model = mercury.model.ifBlank { "mercury-edit-2" },
      mode = mercury.mode,
      apiKeyConfigured = mercury.apiKeyConfigured,
    ),
    mistral = NextEditProviderSettingsSnapshot.Mistral(
      baseUrl = mistral.baseUrl,
      model = mistral.model,
      maxTokens = mistral.maxTokens,
      apiKeyConfigured = mistral.apiKeyConfigured,
    ),
    deepSeek = NextEditProviderSettingsSnapshot.DeepSeek(
      model = deepSeek.model.ifBlank { "deepseek-v4-pro" },
      maxTokens = deepSeek.maxTokens,
      apiKeyConfigured = deepSeek.apiKeyConfigured,
    ),
    openAiCompatible = NextEditProviderSettingsSnapshot.OpenAiCompatible(
      baseUrl = openAiCompatible.baseUrl,
      model = openAiCompatible.model,
      providerId = openAiCompatible.providerId,
      selectedModelId = openAiCompatible.selectedModelId(),
      maxTokens = openAiCompatible.maxTokens,
      maxOutputTokens = openAiCompatible.maxOutputTokens,
      schemaId = openAiCompatible.schemaId,
      apiKeyConfigured = openAiCompatible.apiKeyConfigured,
    ),
  )
}

/**
 * Only the OpenAI-compatible provider can get a finer history profile; every other provider gets
 * CoarseOnly.
 */
internal fun computeTemporalHistoryProfile(state: NextEditProviderSettingsManager.State): NextEditTemporalHistoryProfile {
  if (state.selectedProvider.kind != NextEditConfiguredProvider.OPENAI_COMPATIBLE) return NextEditTemporalHistoryProfile.CoarseOnly
  val openAiCompatible = state.openAiCompatible
  // The schema is resolved from the configured schema id together with the resolved model name,
  // and that same name then picks the profile within the schema.
  val schema = resolveConfiguredOpenAiSchema(openAiCompatible.schemaId, openAiCompatible.resolvedModelName())
  return schema.resolveTemporalHistoryProfile(openAiCompatible.resolvedModelName())
}
