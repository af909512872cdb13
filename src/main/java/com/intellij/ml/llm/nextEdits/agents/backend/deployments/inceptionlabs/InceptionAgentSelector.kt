/*
 * Offers the Inception Mercury next-edit provider: it lists the provider, builds an in-process
 * agent client for it, and reports or verifies its connection. Methods that take a selected
 * provider id return null unless the Mercury feature toggle is on and the id equals this
 * provider's default id. Mode and model come from the settings manager's current snapshot, and the
 * API key comes from the secrets service. Base URL and endpoint type come from InceptionMercury,
 * so client requests and connection verification target the same endpoint.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.deployments.inceptionlabs

import com.intellij.ml.llm.nextEdits.agents.backend.AgentsNextEditFeatureToggles
import com.intellij.ml.llm.nextEdits.agents.backend.NesInProcessAgentClient
import com.intellij.ml.llm.nextEdits.agents.backend.schema.prompts.fim.NesPromptSchemaFimInception
import com.intellij.ml.llm.nextEdits.agents.backend.settings.MercuryMode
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

internal class InceptionAgentSelector : NesAgentSelector {
  override val provider: NextEditConfiguredProvider = NextEditConfiguredProvider.INCEPTION
  private val providerId: String = provider.requireDefaultProviderId()

  /**
   * The getter fetches the snapshot from the settings manager again on every access, so each read
   * sees the current settings.
   */
  private val providerSettingsSnapshot: NextEditProviderSettingsSnapshot.Mercury
    get() = NextEditProviderSettingsManager.getInstance().snapshot.mercury

  override fun isEnabled(project: Project): Boolean {
    if (!AgentsNextEditFeatureToggles.Mercury.isEnabled()) return false
    return true
  }

  override fun getAvailableProviders(project: Project): List<NextEditAvailableProvider> {
    // In unit test mode the provider is never offered, so tests get an empty list.
    if (application.isUnitTestMode || !isEnabled(project)) return emptyList()

    return listOf(NextEditAvailableProvider(
      id = providerId,
      kind = provider,
      displayName = provider.presentableName(),
    ))
  }

  override suspend fun isAvailable(project: Project, reporter: NextEditProviderReporter, selectedProviderId: String): NextEditAgentClient? {
    if (application.isUnitTestMode || !isEnabled(project)) return null
    if (selectedProviderId != providerId) return null

    val secretsService = NextEditProviderSecretsService.getInstance()
    // Without a stored key no client is built, and the caller gets null just as for a disabled or
    // unselected provider.
    val apiKey = secretsService.readMercuryApiKey() ?: return null
    val mode = providerSettingsSnapshot.mode
    val model = providerSettingsSnapshot.model
    val baseUrl = InceptionMercury.requestBaseUrl()
    // The endpoint type is taken from the same mode that picks the prompt schema below, so schema
    // and endpoint stay paired.
    val endpointType = InceptionMercury.endpointType(mode)

    // The when covers both MercuryMode values: EDIT uses NesPromptSchemaMercury and FIM uses
    // NesPromptSchemaFimInception. Both report the MERCURY client id and get transports built from
    // identical inputs.
    return when (mode) {
      MercuryMode.EDIT -> NesInProcessAgentClient(
        NesPromptSchemaMercury, NesGenericOpenAiTransport(createConfig(baseUrl, apiKey, endpointType, model)),
        NextEditAgentClientProviderIds.MERCURY)
      MercuryMode.FIM -> NesInProcessAgentClient(
        NesPromptSchemaFimInception, NesGenericOpenAiTransport(createConfig(baseUrl, apiKey, endpointType, model)), NextEditAgentClientProviderIds.MERCURY)
    }
  }

  override fun getConnectionStatus(project: Project, selectedProviderId: String): NextEditProviderConnectionStatus? {
    if (!isEnabled(project)) return null
    if (selectedProviderId != providerId) return null
    // Unlike isAvailable, this checks neither unit test mode nor the secret itself; READY depends
    // only on the snapshot's apiKeyConfigured flag.
    return NextEditProviderConnectionStatus(
      provider = provider,
      providerId = selectedProviderId,
      providerName = provider.presentableName(),
      state = if (providerSettingsSnapshot.apiKeyConfigured) NextEditProviderConnectionState.READY else NextEditProviderConnectionState.NOT_CONFIGURED,
    )
  }

  override suspend fun verifyConnection(project: Project, selectedProviderId: String): NextEditProviderConnectionStatus? {
    if (!isEnabled(project)) return null
    if (selectedProviderId != providerId) return null
    // With no stored key it makes no network check and returns the flag-based status from
    // getConnectionStatus.
    val apiKey = NextEditProviderSecretsService.getInstance().readMercuryApiKey()
                 ?: return getConnectionStatus(project, selectedProviderId)
    // It passes the same base URL, endpoint type and model that isAvailable would use, so
    // verification uses the same settings as real requests.
    return NextEditOpenAiConnectionVerifier.verify(
      provider = provider,
      providerId = selectedProviderId,
      displayName = provider.presentableName(),
      baseUrl = InceptionMercury.requestBaseUrl(),
      apiKey = apiKey,
      endpointType = InceptionMercury.endpointType(providerSettingsSnapshot.mode),
      model = providerSettingsSnapshot.model,
      verifyApiKeyWithCompletion = true,
    )
  }

  /**
   * The lambda captures endpointType and model when the client is built. Each request spec is made
   * from the request context with those fixed values, so later setting changes reach requests only
   * through a new client from isAvailable.
   */
  private fun createConfig(
    baseUrl: String,
    apiKey: String,
    endpointType: NesGenericOpenAiEndpointType,
    model: String,
  ): NesGenericOpenAiTransport.Config = NesGenericOpenAiTransport.Config(
    baseUrl = baseUrl,
    apiKey = apiKey,
    requestSpecBuilder = { context -> buildOpenAiRequestSpec(context, endpointType, model) },
  )
}
