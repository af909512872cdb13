/*
 * Settings section for providers of ACP kind. While such a provider is selected, it shows one
 * explanatory comment row. It never has credentials to save, and it hands its connection check to
 * NesAgentSelector together with the context's project.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.settings

import com.intellij.ml.llm.nextEdits.agents.backend.AgentsNextEditBundle
import com.intellij.ml.llm.nextEdits.backend.provider.agent.NesAgentSelector
import com.intellij.ml.llm.nextEdits.common.settings.NextEditAvailableProvider
import com.intellij.ml.llm.nextEdits.common.settings.NextEditConfiguredProvider
import com.intellij.ml.llm.nextEdits.common.settings.NextEditProviderConnectionStatus
import com.intellij.ui.dsl.builder.Panel

internal class AcpNextEditProviderSettingsSection : NextEditProviderSettingsSectionBase() {
  override fun matches(provider: NextEditAvailableProvider): Boolean {
    // Matches on provider kind rather than id, so every ACP provider uses this section.
    return provider.kind == NextEditConfiguredProvider.ACP
  }

  override fun addRows(panel: Panel, context: NextEditProviderSettingsContext): Unit = with(panel) {
    val selected = selectedIn(context)
    row { comment(AgentsNextEditBundle.message("next.edit.providers.configurable.acp.comment")) }.visibleIf(selected)
  }

  /**
   * Always false, so the persist step below has nothing to do.
   */
  override fun hasPendingCredentials(): Boolean = false

  override suspend fun persistAllPendingCredentials(context: NextEditProviderSettingsContext) {
    // No credentials to persist for ACP providers.
  }

  override suspend fun verifyConnection(
    context: NextEditProviderSettingsContext,
    provider: NextEditAvailableProvider,
  ): NextEditProviderConnectionStatus = NesAgentSelector.verifyProvider(context.project, provider)
}
