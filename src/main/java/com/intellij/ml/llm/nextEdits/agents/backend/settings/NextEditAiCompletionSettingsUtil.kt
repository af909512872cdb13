/*
 * Extension helpers for settings UI: checks that a component and its ancestors are all visible,
 * and tests whether a provider is the stored selection.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.settings

import com.intellij.ml.llm.nextEdits.backend.settings.NextEditProviderSettings
import com.intellij.ml.llm.nextEdits.common.settings.NextEditAvailableProvider
import java.awt.Component

internal fun Component.isVisibleInHierarchy(): Boolean {
  return generateSequence(this) { it.parent }.all { it.isVisible }
}

/**
 * Both id and kind must match, so equal ids of different kinds count as not selected.
 */
internal fun NextEditProviderSettingsManager.isSelectedProvider(provider: NextEditAvailableProvider): Boolean {
  val selectedProvider: NextEditProviderSettings.SelectedProvider = selectedProvider
  return selectedProvider.id == provider.id && selectedProvider.kind == provider.kind
}
