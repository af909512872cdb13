/*
 * Supplies next-edit clients and connection status for the OpenAI-compatible provider, drawing on
 * two kinds of configuration: a directly entered endpoint (base URL, API key, model) and a model
 * assigned from the third-party completion catalog. Each entry point first rejects any selected
 * provider id other than this selector's own, then tries the endpoint and falls back to the
 * catalog assignment. Settings come from a fresh snapshot on each access, so two reads within one
 * call may see different values. Status reporting uses no network, while verifyConnection performs
 * a live check.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.deployments.local

import com.intellij.ml.llm.core.providers.ThirdPartyAIProvider
import com.intellij.ml.llm.core.providers.ThirdPartyCompletionModelCatalog
import com.intellij.ml.llm.core.providers.ThirdPartyLLMProfileId
import com.intellij.ml.llm.nextEdits.agents.backend.settings.NextEditOpenAiConnectionVerifier
import com.intellij.ml.llm.nextEdits.agents.backend.settings.NextEditOpenAiSettings
import com.intellij.ml.llm.nextEdits.agents.backend.settings.NextEditProviderSecretsService
import com.intellij.ml.llm.nextEdits.agents.backend.settings.NextEditProviderSettingsManager
import com.intellij.ml.llm.nextEdits.agents.backend.settings.NextEditProviderSettingsSnapshot
import com.intellij.ml.llm.nextEdits.agents.backend.settings.OpenAiCompatibleAgentConfig
import com.intellij.ml.llm.nextEdits.backend.diagnostics.NextEditProviderReporter
import com.intellij.ml.llm.nextEdits.backend.provider.agent.NesAgentSelector
import com.intellij.ml.llm.nextEdits.backend.provider.agent.NextEditAgentClient
import com.intellij.ml.llm.nextEdits.common.settings.NextEditAvailableProvider
import com.intellij.ml.llm.nextEdits.common.settings.NextEditConfiguredProvider
import com.intellij.ml.llm.nextEdits.common.settings.NextEditProviderConnectionState
import com.intellij.ml.llm.nextEdits.common.settings.NextEditProviderConnectionStatus
import com.intellij.openapi.diagnostic.rethrowControlFlowException
import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.intellij.util.text.nullize

internal class LocalStackSelector : NesAgentSelector {
  override val provider: NextEditConfiguredProvider = NextEditConfiguredProvider.OPENAI_COMPATIBLE

  /**
   * Computed once at construction, because the provider kind is fixed.
   */
  private val providerId: String = provider.requireDefaultProviderId()
  /**
   * The getter fetches a new snapshot on every access; nothing is cached in this class.
   */
  private val providerSettingsSnapshot: NextEditProviderSettingsSnapshot.OpenAiCompatible
    get() = NextEditProviderSettingsManager.getInstance().snapshot.openAiCompatible

  override fun getAvailableProviders(project: Project): List<NextEditAvailableProvider> {
    // In unit-test mode nothing is offered, and isAvailable also returns null in that mode.
    if (application.isUnitTestMode) return emptyList()
    return listOf(
      NextEditAvailableProvider(
        id = providerId,
        kind = provider,
        displayName = provider.presentableName(),
      ),
    )
  }

  override suspend fun isAvailable(
    project: Project,
    reporter: NextEditProviderReporter,
    selectedProviderId: String,
  ): NextEditAgentClient? {
    if (application.isUnitTestMode || selectedProviderId != providerId) return null

    // A non-blank base URL wins over a catalog assignment, even when both are configured.
    copiedConnectionConfig()?.let { config ->
      return NextEditOpenAiSettings.schema.createClient(config)
    }

    resolveConfiguredAssignment()?.let { assignment ->
      return NextEditOpenAiSettings.schema.createClient(assignment.provider, assignment.modelId)
    }

    // Neither an endpoint nor a matching catalog model is configured, so no client is produced.
    return null
  }

  override fun getConnectionStatus(
    project: Project,
    selectedProviderId: String,
  ): NextEditProviderConnectionStatus? {
    // Unlike isAvailable, this check does not depend on unit-test mode.
    if (selectedProviderId != providerId) return null
    return NextEditProviderConnectionStatus(
      provider = provider,
      providerId = selectedProviderId,
      providerName = provider.presentableName(),
      state = getConnectionState(),
    )
  }

  override suspend fun verifyConnection(
    project: Project,
    selectedProviderId: String,
  ): NextEditProviderConnectionStatus? {
    if (selectedProviderId != providerId) return null

    // Same precedence as isAvailable: the endpoint first, then the catalog assignment, and only
    // then the final fallback below.
    copiedConnectionConfig()?.let { return verifyCopiedProvider(it) }
    resolveConfiguredAssignment()?.let { return verifyConfiguredProvider(it) }

    // With nothing configured in the snapshot, the check falls back to the base URL from
    // NextEditOpenAiSettings and the stored API key.
    return NextEditOpenAiConnectionVerifier.verify(
      provider = provider,
      providerId = selectedProviderId,
      displayName = provider.presentableName(),
      baseUrl = NextEditOpenAiSettings.baseUrl,
      apiKey = NextEditProviderSecretsService.getInstance().readOpenAiApiKey(),
    )
  }

  // The configured model is only used when it belongs to the selected (or implied) provider.
  private fun resolveConfiguredAssignment(): ThirdPartyCompletionAssignment? {
    val modelId = providerSettingsSnapshot.modelId ?: return null
    // An empty stored provider id defaults to the model's own provider, so the check below passes.
    // If the stored id is "a" but the model belongs to "b", null is returned.
    val selectedProviderId = providerSettingsSnapshot.providerId.nullize() ?: modelId.providerId
    if (modelId.providerId != selectedProviderId) return null

    // Yields null when the catalog has no available completion provider for that id.
    val serviceProvider = ThirdPartyCompletionModelCatalog.findAvailableCompletionProvider(selectedProviderId) ?: return null
    return ThirdPartyCompletionAssignment(serviceProvider, modelId)
  }

  private fun copiedConnectionConfig(): OpenAiCompatibleAgentConfig? {
    // A whitespace-only base URL counts as absent, so no endpoint client is built.
    val baseUrl = providerSettingsSnapshot.baseUrl.nullize(nullizeSpaces = true) ?: return null
    val timeoutMs = NextEditOpenAiSettings.timeoutMs
    val apiKey = NextEditProviderSecretsService.getInstance().readOpenAiApiKey()
    // Only an empty model string becomes null here; whitespace is not trimmed, unlike the base
    // URL.
    val model = providerSettingsSnapshot.model.nullize()

    // The token limit prefers the effective value and falls back to the raw setting when that
    // value is null.
    return OpenAiCompatibleAgentConfig(
      baseUrl = baseUrl,
      timeoutMs = timeoutMs,
      apiKey = apiKey,
      defaultModel = model,
      maxOutputTokens = NextEditOpenAiSettings.effectiveMaxOutputTokens
        ?: NextEditOpenAiSettings.maxOutputTokens,
    )
  }

  private fun getConnectionState(): NextEditProviderConnectionState {
    // Uses the same order as isAvailable, so the reported state matches whichever path would build
    // the client.
    return copiedConnectionState()
      ?: if (resolveConfiguredAssignment() != null) {
        NextEditProviderConnectionState.READY
      } else {
        NextEditProviderConnectionState.NOT_CONFIGURED
      }
  }

  private fun copiedConnectionState(): NextEditProviderConnectionState? {
    // isBlank agrees with the whitespace nullizing of the base URL in copiedConnectionConfig, so
    // the state and the chosen client do not diverge.
    if (providerSettingsSnapshot.baseUrl.isBlank()) return null
    // Relies on the snapshot's apiKeyConfigured flag and does not read the secret itself.
    return if (providerSettingsSnapshot.apiKeyConfigured) {
      NextEditProviderConnectionState.READY
    } else {
      NextEditProviderConnectionState.AUTH_REQUIRED
    }
  }

  private suspend fun verifyCopiedProvider(config: OpenAiCompatibleAgentConfig): NextEditProviderConnectionStatus? {
    return NextEditOpenAiConnectionVerifier.verify(
      provider = provider,
      providerId = providerId,
      displayName = provider.presentableName(),
      baseUrl = config.baseUrl,
      apiKey = config.apiKey,
    )
  }

  private data class ThirdPartyCompletionAssignment(
    val provider: ThirdPartyAIProvider,
    val modelId: ThirdPartyLLMProfileId,
  )

  private suspend fun verifyConfiguredProvider(assignment: ThirdPartyCompletionAssignment): NextEditProviderConnectionStatus {
    return try {
      // A null result means the test succeeded; the two error kinds map to AUTH_REQUIRED and ERROR
      // and carry their details.
      when (val result = assignment.provider.testConnection()) {
        null -> connectionStatus(NextEditProviderConnectionState.READY)
        is ThirdPartyAIProvider.ConnectionError.InvalidApiKey -> connectionStatus(
          NextEditProviderConnectionState.AUTH_REQUIRED,
          result.details,
        )

        is ThirdPartyAIProvider.ConnectionError.GenericError -> connectionStatus(
          NextEditProviderConnectionState.ERROR,
          result.details,
        )
      }
    } catch (throwable: Throwable) {
      // Control-flow exceptions such as coroutine cancellation are rethrown, so they are never
      // reported as an ERROR status.
      rethrowControlFlowException(throwable)
      connectionStatus(
        NextEditProviderConnectionState.ERROR,
        formatConnectionError(assignment.provider, throwable),
      )
    }
  }

  private fun connectionStatus(
    state: NextEditProviderConnectionState,
    errorMessage: String? = null,
  ): NextEditProviderConnectionStatus {
    return NextEditProviderConnectionStatus(
      provider = provider,
      providerId = providerId,
      providerName = provider.presentableName(),
      state = state,
      errorMessage = errorMessage,
    )
  }

  /**
   * Example: "Connection check failed: <provider name>", a newline, then "IOException: timeout".
   * Without a message only the class name follows, and "Unknown error" replaces it when simpleName
   * is null.
   */
  private fun formatConnectionError(provider: ThirdPartyAIProvider, throwable: Throwable): String {
    return buildString {
      append("Connection check failed: ")
      append(provider.name)
      append("\n")
      append(throwable::class.simpleName ?: "Unknown error")
      throwable.message?.let { message ->
        append(": ")
        append(message)
      }
    }
  }
}
