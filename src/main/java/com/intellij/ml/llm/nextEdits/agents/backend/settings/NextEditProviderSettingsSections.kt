/*
 * Fans each provider-settings operation out over a fixed list of sections: building UI rows on a
 * panel, checking for and persisting unsaved credentials, and verifying the connection of a chosen
 * provider. Verification goes to the first section that matches the provider, and NesAgentSelector
 * is used when none does.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.settings

import com.intellij.ml.llm.nextEdits.backend.provider.agent.NesAgentSelector
import com.intellij.ml.llm.nextEdits.common.settings.NextEditAvailableProvider
import com.intellij.ml.llm.nextEdits.common.settings.NextEditProviderConnectionStatus
import com.intellij.ui.dsl.builder.Panel

internal class NextEditProviderSettingsSections {
  /**
   * List order sets the order in which rows appear in the panel, and which section wins when
   * several match a provider.
   */
  private val sections: List<NextEditProviderSettingsSection> = listOf(
    JetBrainsNextEditProviderSettingsSection(),
    MercuryNextEditProviderSettingsSection(),
    MistralNextEditProviderSettingsSection(),
    DeepSeekNextEditProviderSettingsSection(),
    OpenAiCompatibleNextEditProviderSettingsSection(),
    AcpNextEditProviderSettingsSection(),
  )

  fun addRows(panel: Panel, context: NextEditProviderSettingsContext) {
    sections.forEach { it.addRows(panel, context) }
  }

  fun hasPendingCredentials(): Boolean {
    return sections.any { it.hasPendingCredentials() }
  }

  suspend fun persistAllPendingCredentials(context: NextEditProviderSettingsContext) {
    // Sections are persisted one after another within this coroutine, in list order.
    sections.forEach { it.persistAllPendingCredentials(context) }
  }

  suspend fun verifyCurrentSelection(
    context: NextEditProviderSettingsContext,
    provider: NextEditAvailableProvider,
  ): NextEditProviderConnectionStatus {
    val section = sections.firstOrNull { it.matches(provider) }
    if (section != null) {
      return section.verifyConnection(context, provider)
    }
    // No section handled the provider, so let the agent selector verify it
    return NesAgentSelector.verifyProvider(context.project, provider)
  }
}
