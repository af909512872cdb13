package standin.selectors

import com.intellij.ml.llm.nextEdits.backend.diagnostics.NextEditProviderReporter
import com.intellij.ml.llm.nextEdits.backend.provider.agent.NesAgentSelector
import com.intellij.ml.llm.nextEdits.backend.provider.agent.NextEditAgentClient
import com.intellij.ml.llm.nextEdits.common.settings.NextEditAvailableProvider
import com.intellij.ml.llm.nextEdits.common.settings.NextEditConfiguredProvider
import com.intellij.ml.llm.nextEdits.common.settings.NextEditProviderConnectionState
import com.intellij.ml.llm.nextEdits.common.settings.NextEditProviderConnectionStatus
import com.intellij.openapi.project.Project

/**
 * Stand-in for the host's selector of the built-in next edit service. The service needs a sign-in,
 * which this host has not, so the provider is offered but never serves: it is not configured, and
 * a check asks for the sign-in.
 */
class BuiltInAgentSelector : NesAgentSelector {
  override val provider: NextEditConfiguredProvider = NextEditConfiguredProvider.JETBRAINS

  private val providerId = provider.requireDefaultProviderId()

  override fun getAvailableProviders(project: Project): List<NextEditAvailableProvider> =
    listOf(NextEditAvailableProvider(id = providerId, kind = provider))

  override suspend fun isAvailable(project: Project, reporter: NextEditProviderReporter, selectedProviderId: String): NextEditAgentClient? = null

  override fun getConnectionStatus(project: Project, selectedProviderId: String): NextEditProviderConnectionStatus? =
    status(selectedProviderId, NextEditProviderConnectionState.NOT_CONFIGURED, errorMessage = null)

  override suspend fun verifyConnection(project: Project, selectedProviderId: String): NextEditProviderConnectionStatus? =
    status(selectedProviderId, NextEditProviderConnectionState.AUTH_REQUIRED, "The built-in service needs a signed-in account, and this host has no sign-in.")

  private fun status(selectedProviderId: String, state: NextEditProviderConnectionState, errorMessage: String?): NextEditProviderConnectionStatus? {
    if (selectedProviderId != providerId) return null
    return NextEditProviderConnectionStatus(provider, providerId, provider.presentableName(), state, errorMessage)
  }
}
