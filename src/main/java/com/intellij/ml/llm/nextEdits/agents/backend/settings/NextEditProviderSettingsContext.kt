package com.intellij.ml.llm.nextEdits.agents.backend.settings

import com.intellij.ml.llm.nextEdits.common.settings.NextEditAvailableProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.layout.ComponentPredicate
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.annotations.ApiStatus

/**
 * Shared values provided to provider-specific settings sections.
 */
@ApiStatus.Internal
class NextEditProviderSettingsContext(
  val project: Project,
  val providerSettings: NextEditProviderSettingsManager,
  val providerComboBox: ComboBox<NextEditAvailableProvider>? = null,
  val uiScope: CoroutineScope? = null,
  val resetConnectionPresentation: () -> Unit,
  val addConnectionControls: Panel.(enabledPredicate: ComponentPredicate) -> Unit = { _ -> },
)
