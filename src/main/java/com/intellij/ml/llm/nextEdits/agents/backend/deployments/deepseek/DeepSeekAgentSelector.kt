/*
 * Offers DeepSeek as a next-edit provider: it lists the provider behind its feature toggle, builds
 * an in-process agent client on a generic OpenAI-style transport, and reports or verifies
 * connection state. The host is not a user setting; it always comes from
 * DeepSeek.completionBaseUrl(), so only the registry override changes it. Requests use the plain
 * completions endpoint with a DeepSeek FIM prompt schema. Connection checks either report the
 * snapshot's apiKeyConfigured flag or, when a key is stored, run a verification against the
 * completion URL.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.deployments.deepseek

import com.intellij.ml.llm.nextEdits.agents.backend.AgentsNextEditFeatureToggles
import com.intellij.ml.llm.nextEdits.agents.backend.NesInProcessAgentClient
import com.intellij.ml.llm.nextEdits.agents.backend.schema.prompts.fim.NesPromptSchemaFimDeepSeek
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

internal class DeepSeekAgentSelector : NesAgentSelector {
  override val provider = NextEditConfiguredProvider.DEEPSEEK
  private val providerId = provider.requireDefaultProviderId()
  /**
   * Custom getter: every read fetches the settings manager's current snapshot instead of caching
   * one.
   */
  private val providerSettingsSnapshot: NextEditProviderSettingsSnapshot.DeepSeek
    get() = NextEditProviderSettingsManager.getInstance().snapshot.deepSeek

  override fun isEnabled(project: Project): Boolean = AgentsNextEditFeatureToggles.DeepSeek.isEnabled()

  override fun getAvailableProviders(project: Project): List<NextEditAvailableProvider> {
    // The provider is listed only outside unit test mode and only while the toggle is on;
    // otherwise the list is empty.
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
    // Selections meant for other providers are rejected so that a single selector answers for each
    // id.
    if (selectedProviderId != providerId) return null
    // Without a stored key no client is built; the caller sees the same null as for a disabled
    // provider.
    val apiKey = NextEditProviderSecretsService.getInstance().readDeepSeekApiKey() ?: return null
    val model = providerSettingsSnapshot.model

    // With an empty registry value the base URL is the fixed host plus "/beta"; an override host H
    // gives H/beta. model is captured now, while maxTokens is parsed on each request, where blank
    // or non-numeric text becomes null.
    return NesInProcessAgentClient(
      promptSchema = NesPromptSchemaFimDeepSeek,
      modelClient = NesGenericOpenAiTransport(
        NesGenericOpenAiTransport.Config(
          baseUrl = DeepSeek.completionBaseUrl(),
          apiKey = apiKey,
          requestSpecBuilder = { context ->
            buildOpenAiRequestSpec(
              context = context,
              endpointType = NesGenericOpenAiEndpointType.COMPLETIONS,
              model = model,
              maxTokens = providerSettingsSnapshot.maxTokens.toIntOrNull(),
              temperature = 0.2,
              topP = 1.0,
            )
          },
        ),
      ),
      providerId = NextEditAgentClientProviderIds.DEEPSEEK,
    )
  }

  /**
   * Offline status: it only consults the snapshot flag, never the secrets service, and does not
   * skip unit test mode.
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

    // A missing key falls back to the offline status, with no network call.
    val apiKey = NextEditProviderSecretsService.getInstance().readDeepSeekApiKey()
      ?: return getConnectionStatus(project, selectedProviderId)

    // Verification targets the /beta completion URL rather than DeepSeek.modelsProbeBaseUrl(), and
    // it passes the snapshot's current model with verifyApiKeyWithCompletion set.
    return NextEditOpenAiConnectionVerifier.verify(
      provider = provider,
      providerId = selectedProviderId,
      displayName = provider.presentableName(),
      baseUrl = DeepSeek.completionBaseUrl(),
      apiKey = apiKey,
      endpointType = NesGenericOpenAiEndpointType.COMPLETIONS,
      model = providerSettingsSnapshot.model,
      verifyApiKeyWithCompletion = true,
    )
  }
}
