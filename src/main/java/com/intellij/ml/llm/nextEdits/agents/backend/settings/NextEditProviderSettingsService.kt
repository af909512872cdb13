/*
 * Implements NextEditProviderSettings by forwarding every query, the provider selection and the
 * update flow to the NextEditProviderSettingsManager instance, keeping no state of its own.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.settings

import com.intellij.ml.llm.nextEdits.backend.history.NextEditTemporalHistoryProfile
import com.intellij.ml.llm.nextEdits.backend.settings.NextEditProviderSettings
import com.intellij.ml.llm.nextEdits.common.settings.NextEditAvailableProvider
import kotlinx.coroutines.flow.SharedFlow
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class NextEditProviderSettingsService : NextEditProviderSettings {
  /**
   * A getter rather than a stored field, so each call fetches the manager instance through
   * getInstance at that moment.
   */
  private val manager: NextEditProviderSettingsManager
    get() = NextEditProviderSettingsManager.getInstance()

  /**
   * Subscribers receive whatever the manager emits; this class adds no emissions.
   */
  override val settingsUpdatedFlow: SharedFlow<Unit>
    get() = manager.settingsUpdatedFlow

  override fun getSelectedProvider(): NextEditProviderSettings.SelectedProvider =
    manager.selectedProvider

  override fun setSelectedProvider(provider: NextEditAvailableProvider) {
    manager.setSelectedProvider(provider)
  }

  override fun getTemporalHistoryProfile(): NextEditTemporalHistoryProfile =
    manager.temporalHistoryProfile

  override fun isGranularActivityTrackingEnabled(): Boolean =
    manager.isGranularActivityTrackingEnabled
}
