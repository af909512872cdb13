/*
 * Settings section for the DeepSeek provider that adds comment, API key, model and max-token rows,
 * each shown only while this provider is selected. One SecretFieldState holds the key edited in
 * the UI. The key field writes it, the model selector is given it, and the connection check takes
 * its key from it. An edited key reaches provider settings only when persistAllPendingCredentials
 * runs.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.settings

import com.intellij.ml.llm.nextEdits.agents.backend.AgentsNextEditBundle
import com.intellij.ml.llm.nextEdits.agents.backend.deployments.deepseek.DeepSeek
import com.intellij.ml.llm.nextEdits.agents.backend.transport.NesGenericOpenAiEndpointType
import com.intellij.ml.llm.nextEdits.common.settings.NextEditAvailableProvider
import com.intellij.ml.llm.nextEdits.common.settings.NextEditConfiguredProvider
import com.intellij.ml.llm.nextEdits.common.settings.NextEditProviderConnectionStatus
import com.intellij.ui.dsl.builder.Panel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class DeepSeekNextEditProviderSettingsSection : NextEditProviderSettingsSectionBase() {
  /**
   * Shared edit state for the API key; its isModified flag decides both hasPendingCredentials and
   * whether persisting does anything.
   */
  private val apiKey = SecretFieldState()

  /**
   * Matched by id rather than kind, so only the DeepSeek default provider id selects this section.
   */
  override fun matches(provider: NextEditAvailableProvider): Boolean =
    provider.id == NextEditConfiguredProvider.DEEPSEEK.defaultProviderId

  override fun addRows(panel: Panel, context: NextEditProviderSettingsContext): Unit = with(panel) {
    val selected = selectedIn(context)
    row { comment(AgentsNextEditBundle.message("next.edit.providers.configurable.deepseek.comment")) }.visibleIf(selected)
    row(AgentsNextEditBundle.message("next.edit.providers.configurable.deepseek.api.key")) {
      apiKeyField(
        state = apiKey,
        context = context,
        loadApiKey = context.providerSettings::readDeepSeekApiKeyBlocking,
        hasConfiguredApiKey = context.providerSettings::hasDeepSeekApiKeyConfigured,
        commentText = AgentsNextEditBundle.message("next.edit.providers.configurable.deepseek.api.key.comment"),
      )
    }.visibleIf(selected)
    row(AgentsNextEditBundle.message("next.edit.providers.configurable.deepseek.model")) {
      // Receives the same apiKey state as the key field. The bundled list offers one fixed model
      // name, and model probing uses DeepSeek's probe base URL.
      modelSelectorField(
        context = context,
        apiKeyState = apiKey,
        selectedModel = context.providerSettings::deepSeekModel,
        bundledModels = { listOf("deepseek-v4-pro") },
        readApiKey = context.providerSettings::readDeepSeekApiKeyBlocking,
        modelsProbeBaseUrl = { DeepSeek.modelsProbeBaseUrl() },
        commentText = AgentsNextEditBundle.message("next.edit.providers.configurable.deepseek.model.comment"),
      )
    }.visibleIf(selected)
    row(AgentsNextEditBundle.message("next.edit.providers.configurable.deepseek.max.tokens")) {
      providerMaxTokensField(
        textProperty = context.providerSettings::deepSeekMaxTokens,
        context = context,
        commentText = AgentsNextEditBundle.message("next.edit.providers.configurable.deepseek.max.tokens.comment"),
      )
    }.visibleIf(selected)
  }

  override fun hasPendingCredentials(): Boolean = apiKey.isModified

  override suspend fun persistAllPendingCredentials(context: NextEditProviderSettingsContext) {
    if (!apiKey.isModified) {
      return
    }
    // The value is read before switching to the IO dispatcher, where the blocking settings write
    // runs.
    val apiKeyValue = apiKey.value
    withContext(Dispatchers.IO) {
      context.providerSettings.setDeepSeekApiKey(apiKeyValue)
    }
    // Cleared only after the write returns; if setDeepSeekApiKey throws, the flag stays set and a
    // later call tries again.
    apiKey.isModified = false
  }

  override suspend fun verifyConnection(
    context: NextEditProviderSettingsContext,
    provider: NextEditAvailableProvider,
  ): NextEditProviderConnectionStatus {
    val apiKeyValue = apiKey.currentApiKey(context.providerSettings::readDeepSeekApiKeyBlocking)
    // Goes through the shared OpenAI-style verifier, pointed at DeepSeek's completion base URL
    // with the completions endpoint type and the model read from provider settings.
    return NextEditOpenAiConnectionVerifier.verify(
      provider = provider.kind,
      providerId = provider.id,
      displayName = provider.displayNameOrFallback(),
      baseUrl = DeepSeek.completionBaseUrl(),
      apiKey = apiKeyValue,
      endpointType = NesGenericOpenAiEndpointType.COMPLETIONS,
      model = context.providerSettings.deepSeekModel,
      verifyApiKeyWithCompletion = true,
    )
  }
}
