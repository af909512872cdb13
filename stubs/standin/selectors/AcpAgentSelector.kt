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
 * Stand-in for the host's selector of agents reached through the Agent Client Protocol (ACP). Such
 * an agent is another program, and none is installed with this host: the one entry offered is not
 * configured, and a check reports that the program is missing.
 */
class AcpAgentSelector : NesAgentSelector {
  override val provider: NextEditConfiguredProvider = NextEditConfiguredProvider.ACP

  override fun getAvailableProviders(project: Project): List<NextEditAvailableProvider> =
    listOf(NextEditAvailableProvider(id = AGENT_ID, kind = provider, displayName = AGENT_NAME))

  override suspend fun isAvailable(project: Project, reporter: NextEditProviderReporter, selectedProviderId: String): NextEditAgentClient? = null

  override fun getConnectionStatus(project: Project, selectedProviderId: String): NextEditProviderConnectionStatus? =
    status(selectedProviderId, NextEditProviderConnectionState.NOT_CONFIGURED, errorMessage = null)

  override suspend fun verifyConnection(project: Project, selectedProviderId: String): NextEditProviderConnectionStatus? =
    status(selectedProviderId, NextEditProviderConnectionState.ERROR, "The agent program is not installed, so it could not be started.")

  private fun status(selectedProviderId: String, state: NextEditProviderConnectionState, errorMessage: String?): NextEditProviderConnectionStatus? {
    if (selectedProviderId != AGENT_ID) return null
    return NextEditProviderConnectionStatus(provider, AGENT_ID, AGENT_NAME, state, errorMessage)
  }

  private companion object {
    const val AGENT_ID = "acp.example-agent"
    const val AGENT_NAME = "Example agent (ACP)"
  }
}
