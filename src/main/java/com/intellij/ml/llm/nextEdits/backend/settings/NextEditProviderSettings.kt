package com.intellij.ml.llm.nextEdits.backend.settings

import com.intellij.ml.llm.nextEdits.backend.history.NextEditTemporalHistoryProfile
import com.intellij.ml.llm.nextEdits.common.settings.NextEditAvailableProvider
import com.intellij.ml.llm.nextEdits.common.settings.NextEditConfiguredProvider
import com.intellij.ml.llm.nextEdits.common.settings.NextEditProviderStatus
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.filterNotNull
import org.jetbrains.annotations.ApiStatus

/** The user's next-edit provider choice and what follows from it; an application service. */
@ApiStatus.Internal
interface NextEditProviderSettings {
  /** Emits after every settings change. */
  val settingsUpdatedFlow: SharedFlow<Unit>

  fun getSelectedProvider(): SelectedProvider

  fun setSelectedProvider(provider: NextEditAvailableProvider)

  fun getTemporalHistoryProfile(): NextEditTemporalHistoryProfile

  /** Whether every single edit and user action should be recorded, not only coarse changes. */
  fun isGranularActivityTrackingEnabled(): Boolean

  data class SelectedProvider(val id: String, val kind: NextEditConfiguredProvider)
}

/** The latest status of the selected provider in a project, as the host last published it. */
@ApiStatus.Internal
class NextEditProviderStatusController {
  private val status = MutableStateFlow<NextEditProviderStatus?>(null)

  /** The current status, then every change; nothing until a first status is published. */
  fun receiveProviderStatus(): Flow<NextEditProviderStatus> = status.filterNotNull()

  fun publishProviderStatus(providerStatus: NextEditProviderStatus) {
    // This is a state flow, so publishing a status equal to the current one emits nothing, and a
    // slow collector sees only the latest status.
    status.value = providerStatus
  }

  companion object {
    /**
     * There is one controller per project, unlike the settings, which are an application service.
     */
    fun getInstance(project: Project): NextEditProviderStatusController = project.service()
  }
}
