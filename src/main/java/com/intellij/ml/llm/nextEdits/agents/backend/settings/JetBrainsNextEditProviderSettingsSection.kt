/*
 * Settings section for the provider whose id equals the JETBRAINS configured provider's default
 * id. It adds one explanatory comment row, keeps no credentials, and delegates connection checks
 * to NesAgentSelector.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.settings

import com.intellij.ml.llm.nextEdits.agents.backend.AgentsNextEditBundle
import com.intellij.ml.llm.nextEdits.backend.provider.agent.NesAgentSelector
import com.intellij.ml.llm.nextEdits.common.settings.NextEditAvailableProvider
import com.intellij.ml.llm.nextEdits.common.settings.NextEditConfiguredProvider
import com.intellij.ml.llm.nextEdits.common.settings.NextEditProviderConnectionStatus
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.Row

internal class JetBrainsNextEditProviderSettingsSection : NextEditProviderSettingsSectionBase() {
  override fun matches(provider: NextEditAvailableProvider): Boolean {
    return provider.id == NextEditConfiguredProvider.JETBRAINS.defaultProviderId
  }

  override fun addRows(panel: Panel, context: NextEditProviderSettingsContext) {
    // The row's visibility follows selectedIn(context), so the comment shows only while this
    // provider is the selected one.
    panel.row {
      comment(AgentsNextEditBundle.message("next.edit.providers.configurable.jetbrains.comment"))
    }.visibleIf(selectedIn(context))
  }

  /**
   * This section has no credential fields, so nothing is ever pending and the persist step below
   * has no work.
   */
  override fun hasPendingCredentials(): Boolean = false

  override suspend fun persistAllPendingCredentials(context: NextEditProviderSettingsContext) {
  }

  override suspend fun verifyConnection(
    context: NextEditProviderSettingsContext,
    provider: NextEditAvailableProvider,
  ): NextEditProviderConnectionStatus {
    // Verification is handed to NesAgentSelector, using the context's project.
    return NesAgentSelector.verifyProvider(context.project, provider)
  }
}
