/*
 * Offers Mistral's Codestral model as a next-edit provider: it lists the provider when its feature
 * toggle is on, builds an in-process agent client that sends fill-in-the-middle requests through a
 * generic OpenAI-style transport, and reports or verifies connection state. Each method first
 * checks the toggle and that the selected id equals this selector's default provider id, and
 * returns null or an empty list when either check fails. Settings come from a fresh snapshot on
 * every access, while the API key is read from the secrets service only when a client is built or
 * a connection is verified.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.deployments.codestral

import com.intellij.ml.llm.nextEdits.agents.backend.AgentsNextEditFeatureToggles
import com.intellij.ml.llm.nextEdits.agents.backend.NesInProcessAgentClient
import com.intellij.ml.llm.nextEdits.agents.backend.schema.prompts.fim.NesPromptSchemaFimCodestral
import com.intellij.ml.llm.nextEdits.agents.backend.settings.NextEditOpenAiConnectionVerifier
import com.intellij.ml.llm.nextEdits.agents.backend.settings.NextEditProviderSecretsService
import com.intellij.ml.llm.nextEdits.agents.backend.settings.NextEditProviderSettingsManager
import com.intellij.ml.llm.nextEdits.agents.backend.settings.NextEditProviderSettingsSnapshot
import com.intellij.ml.llm.nextEdits.agents.backend.transport.NesGenericOpenAiEndpointType
import com.intellij.ml.llm.nextEdits.agents.backend.transport.NesGenericOpenAiTransport
import com.intellij.ml.llm.nextEdits.agents.backend.transport.buildOpenAiRequestSpec
import com.intellij.ml.llm.nextEdits.backend.diagnostics.NextEditProviderReporter
import com.intellij.ml.llm.nextEdits.backend.provider.agent.NesAgentSelector
import com.intellij.ml.llm.nextEdits.backend.provider.agent.NextEditAgentClient
import com.intellij.ml.llm.nextEdits.backend.provider.agent.NextEditAgentClientProviderIds
import com.intellij.ml.llm.nextEdits.common.settings.NextEditAvailableProvider
import com.intellij.ml.llm.nextEdits.common.settings.NextEditConfiguredProvider
import com.intellij.ml.llm.nextEdits.common.settings.NextEditProviderConnectionState
import com.intellij.ml.llm.nextEdits.common.settings.NextEditProviderConnectionStatus
import com.intellij.openapi.project.Project
import com.intellij.util.application

internal class CodestralAgentSelector : NesAgentSelector {
  override val provider = NextEditConfiguredProvider.MISTRAL
  private val providerId = provider.requireDefaultProviderId()
  /**
   * Custom getter, not a stored value: each read takes the settings manager's current snapshot, so
   * settings edits are seen without rebuilding the selector.
   */
  private val providerSettingsSnapshot: NextEditProviderSettingsSnapshot.Mistral
    get() = NextEditProviderSettingsManager.getInstance().snapshot.mistral

  override fun isEnabled(project: Project): Boolean = AgentsNextEditFeatureToggles.Mistral.isEnabled()

  override fun getAvailableProviders(project: Project): List<NextEditAvailableProvider> {
    // Unit test mode hides the provider even when the toggle is on.
    if (!application.isUnitTestMode && isEnabled(project)) {
      return listOf(
        NextEditAvailableProvider(
          id = providerId,
          kind = provider,
          displayName = provider.presentableName(),
        )
      )
    }

    return emptyList()
  }

  override suspend fun isAvailable(
    project: Project,
    reporter: NextEditProviderReporter,
    selectedProviderId: String,
  ): NextEditAgentClient? {
    if (application.isUnitTestMode || !isEnabled(project)) return null
    // Only the default provider id is served here; any other selected id is left for other
    // selectors.
    if (selectedProviderId != providerId) return null
    val baseUrl = providerSettingsSnapshot.baseUrl
    // A missing key yields no client at all, so callers get null instead of a client whose
    // requests would lack credentials.
    val apiKey = NextEditProviderSecretsService.getInstance().readMistralApiKey() ?: return null
    val model = providerSettingsSnapshot.model

    // baseUrl and model are fixed when the client is built, but maxTokens is read from the
    // snapshot inside the builder on each request; "256" becomes 256, while blank or non-numeric
    // text becomes null.
    return NesInProcessAgentClient(
      promptSchema = NesPromptSchemaFimCodestral,
      modelClient = NesGenericOpenAiTransport(
        NesGenericOpenAiTransport.Config(
          baseUrl = baseUrl,
          apiKey = apiKey,
          requestSpecBuilder = { context ->
            buildOpenAiRequestSpec(
              context = context,
              endpointType = NesGenericOpenAiEndpointType.FIM_COMPLETIONS,
              model = model,
              maxTokens = providerSettingsSnapshot.maxTokens.toIntOrNull(),
              temperature = 0.2,
              topP = 1.0,
            )
          },
        ),
      ),
      providerId = NextEditAgentClientProviderIds.MISTRAL,
    )
  }

  /**
   * Derives state only from the snapshot's apiKeyConfigured flag, without reading the secret or
   * contacting the server; unlike isAvailable, this method does not check unit test mode.
   */
  override fun getConnectionStatus(project: Project, selectedProviderId: String): NextEditProviderConnectionStatus? {
    if (!isEnabled(project)) {
      return null
    }

    if (selectedProviderId != providerId) {
      return null
    }

    return NextEditProviderConnectionStatus(
      provider = provider,
      providerId = selectedProviderId,
      providerName = provider.presentableName(),
      state = if (providerSettingsSnapshot.apiKeyConfigured) NextEditProviderConnectionState.READY else NextEditProviderConnectionState.NOT_CONFIGURED,
    )
  }

  override suspend fun verifyConnection(project: Project, selectedProviderId: String): NextEditProviderConnectionStatus? {
    if (!isEnabled(project)) {
      return null
    }

    if (selectedProviderId != providerId) {
      return null
    }

    val baseUrl = providerSettingsSnapshot.baseUrl
    // With no stored key, no network check is made and the offline status from getConnectionStatus
    // is returned instead.
    val apiKey = NextEditProviderSecretsService.getInstance().readMistralApiKey()
      ?: return getConnectionStatus(project, selectedProviderId)

    // The probe goes to the models URL that the FIM endpoint type derives from the configured base
    // URL, not to the completion URL the client uses.
    return NextEditOpenAiConnectionVerifier.verify(
      provider = provider,
      providerId = selectedProviderId,
      displayName = provider.presentableName(),
      baseUrl = NesGenericOpenAiEndpointType.FIM_COMPLETIONS.modelsProbeBaseUrl(baseUrl),
      apiKey = apiKey,
      modelsEndpointRequired = true,
    )
  }
}
