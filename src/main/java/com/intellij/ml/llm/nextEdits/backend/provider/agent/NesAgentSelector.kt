package com.intellij.ml.llm.nextEdits.backend.provider.agent

import com.intellij.ml.llm.nextEdits.backend.diagnostics.NextEditProviderReporter
import com.intellij.ml.llm.nextEdits.common.settings.NextEditAvailableProvider
import com.intellij.ml.llm.nextEdits.common.settings.NextEditConfiguredProvider
import com.intellij.ml.llm.nextEdits.common.settings.NextEditProviderConnectionState
import com.intellij.ml.llm.nextEdits.common.settings.NextEditProviderConnectionStatus
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import org.jetbrains.annotations.ApiStatus

/**
 * Offers provider entries and builds next-edit clients for them. Every method answers null or an
 * empty list for a provider id that is not its own, so callers ask each registered selector in turn.
 */
@ApiStatus.Internal
interface NesAgentSelector {
  val provider: NextEditConfiguredProvider

  /**
   * Only findClient consults this; the other companion lookups also ask disabled selectors.
   */
  fun isEnabled(project: Project): Boolean = true

  fun getAvailableProviders(project: Project): List<NextEditAvailableProvider>

  suspend fun isAvailable(project: Project, reporter: NextEditProviderReporter, selectedProviderId: String): NextEditAgentClient?

  /** Offline status from stored settings only. */
  fun getConnectionStatus(project: Project, selectedProviderId: String): NextEditProviderConnectionStatus?

  /** Status from an actual check, which may use the network. */
  suspend fun verifyConnection(project: Project, selectedProviderId: String): NextEditProviderConnectionStatus?

  /** Walks the registered selectors in registration order. */
  companion object {
    private val EP_NAME = ExtensionPointName<NesAgentSelector>("com.intellij.ml.llm.nextEdits.nesAgentSelector")

    // Entries are concatenated in registration order; duplicate ids are kept.
    fun getAvailableProviders(project: Project): List<NextEditAvailableProvider> =
      EP_NAME.extensionList.flatMap { it.getAvailableProviders(project) }

    /** The first selector's verification; NOT_CONFIGURED when no selector serves [provider]. */
    suspend fun verifyProvider(project: Project, provider: NextEditAvailableProvider): NextEditProviderConnectionStatus =
      EP_NAME.extensionList.firstNotNullOfOrNull { it.verifyConnection(project, provider.id) }
      ?: NextEditProviderConnectionStatus(
        provider = provider.kind,
        providerId = provider.id,
        providerName = provider.displayNameOrFallback(),
        state = NextEditProviderConnectionState.NOT_CONFIGURED,
      )

    /** The client of the first enabled selector that serves [selectedProviderId]. */
    suspend fun findClient(project: Project, reporter: NextEditProviderReporter, selectedProviderId: String): NextEditAgentClient? =
      EP_NAME.extensionList.filter { it.isEnabled(project) }.firstNotNullOfOrNull { it.isAvailable(project, reporter, selectedProviderId) }

    fun getConnectionStatus(project: Project, selectedProviderId: String): NextEditProviderConnectionStatus? =
      EP_NAME.extensionList.firstNotNullOfOrNull { it.getConnectionStatus(project, selectedProviderId) }
  }
}
