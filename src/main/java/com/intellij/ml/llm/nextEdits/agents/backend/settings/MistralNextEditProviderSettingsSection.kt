/*
 * Builds the Mistral rows of the next-edit provider settings (API key, base URL, model, max
 * tokens) and handles the Mistral key and connection check. The URL, model and max-tokens rows
 * bind to properties of context.providerSettings. API key edits stay in apiKeyState until
 * persistAllPendingCredentials writes them off the UI thread. verifyConnection turns the saved
 * base URL into the FIM completions models-probe URL and checks it with the key from apiKeyState.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.settings

import com.intellij.ml.llm.nextEdits.agents.backend.AgentsNextEditBundle
import com.intellij.ml.llm.nextEdits.agents.backend.transport.NesGenericOpenAiEndpointType
import com.intellij.ml.llm.nextEdits.common.settings.NextEditAvailableProvider
import com.intellij.ml.llm.nextEdits.common.settings.NextEditConfiguredProvider
import com.intellij.ml.llm.nextEdits.common.settings.NextEditProviderConnectionStatus
import com.intellij.ui.dsl.builder.Panel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
internal class MistralNextEditProviderSettingsSection : NextEditProviderSettingsSectionBase() {
  /**
   * Shared by the API key row, the model selector and the credential and verification methods, so
   * an unsaved key typed here is also used to list models and to verify the connection.
   */
  private val apiKeyState = SecretFieldState()

  /**
   * Matches only the provider whose id equals Mistral's default id; any other provider id does not
   * get these rows.
   */
  override fun matches(provider: NextEditAvailableProvider): Boolean =
    provider.id == NextEditConfiguredProvider.MISTRAL.defaultProviderId

  override fun addRows(panel: Panel, context: NextEditProviderSettingsContext) {
    // Every row below is gated by visibleIf(selected), so the whole section hides when another
    // provider is chosen.
    val selected = selectedIn(context)
    // Follows unsaved edits of the URL field so the model list is probed against the entered URL
    var liveBaseUrl = context.providerSettings.mistralBaseUrl

    panel
      .row { comment(AgentsNextEditBundle.message("next.edit.providers.configurable.mistral.comment")) }
      .visibleIf(selected)
    panel.row(AgentsNextEditBundle.message("next.edit.providers.configurable.mistral.api.key")) {
      apiKeyField(
        state = apiKeyState,
        context = context,
        loadApiKey = context.providerSettings::readMistralApiKeyBlocking,
        hasConfiguredApiKey = context.providerSettings::hasMistralApiKeyConfigured,
        commentText = AgentsNextEditBundle.message("next.edit.providers.configurable.mistral.api.key.comment"),
      )
    }.visibleIf(selected)
    panel.row(AgentsNextEditBundle.message("next.edit.providers.configurable.mistral.url")) {
      providerUrlField(
        textProperty = context.providerSettings::mistralBaseUrl,
        context = context,
        commentText = AgentsNextEditBundle.message("next.edit.providers.configurable.mistral.url.comment"),
        onChanged = { liveBaseUrl = it },
      )
    }.visibleIf(selected)
    panel.row(AgentsNextEditBundle.message("next.edit.providers.configurable.mistral.model")) {
      // The bundled list holds only "codestral-latest". The probe URL is a lambda, so it reads
      // liveBaseUrl when the probe runs, not when the row is built.
      modelSelectorField(
        context = context,
        apiKeyState = apiKeyState,
        selectedModel = context.providerSettings::mistralModel,
        bundledModels = { listOf("codestral-latest") },
        readApiKey = context.providerSettings::readMistralApiKeyBlocking,
        modelsProbeBaseUrl = {
          NesGenericOpenAiEndpointType.FIM_COMPLETIONS.modelsProbeBaseUrl(liveBaseUrl)
        },
        commentText = AgentsNextEditBundle.message("next.edit.providers.configurable.mistral.model.comment"),
      )
    }.visibleIf(selected)
    panel.row(AgentsNextEditBundle.message("next.edit.providers.configurable.mistral.max.tokens")) {
      providerMaxTokensField(
        textProperty = context.providerSettings::mistralMaxTokens,
        context = context,
        commentText = AgentsNextEditBundle.message("next.edit.providers.configurable.mistral.max.tokens.comment"),
      )
    }.visibleIf(selected)
  }

  /**
   * True from the moment the key is edited until persistPendingApiKey succeeds.
   */
  override fun hasPendingCredentials(): Boolean = apiKeyState.isModified

  override suspend fun persistAllPendingCredentials(context: NextEditProviderSettingsContext) {
    persistPendingApiKey(context.providerSettings)
  }

  override suspend fun verifyConnection(
    context: NextEditProviderSettingsContext,
    provider: NextEditAvailableProvider,
  ): NextEditProviderConnectionStatus {
    // The stored-key reader is passed in so the key can come from settings when apiKeyState holds
    // no pending edit.
    val apiKey = apiKeyState.currentApiKey(context.providerSettings::readMistralApiKeyBlocking)
    return NextEditOpenAiConnectionVerifier.verify(
      provider = provider.kind,
      providerId = provider.id,
      displayName = provider.displayNameOrFallback(),
      baseUrl = NesGenericOpenAiEndpointType.FIM_COMPLETIONS
        .modelsProbeBaseUrl(context.providerSettings.mistralBaseUrl),
      apiKey = apiKey,
      modelsEndpointRequired = true,
    )
  }

  private suspend fun persistPendingApiKey(providerSettings: NextEditProviderSettingsManager) {
    // Nothing is written when the key was not edited.
    if (!apiKeyState.isModified) return
    val value = apiKeyState.value
    // The key is read on the calling context before the blocking store call is moved to the IO
    // dispatcher.
    withContext(Dispatchers.IO) { providerSettings.setMistralApiKey(value) }
    // This is cleared only after the write returns. If setMistralApiKey throws, the edit stays
    // pending.
    apiKeyState.isModified = false
  }
}
