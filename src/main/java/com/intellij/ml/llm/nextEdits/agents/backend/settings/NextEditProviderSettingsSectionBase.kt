/*
 * Gives sections a UI predicate that is true only while the context's provider combo box holds a
 * non-null provider that this section matches.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.settings

import com.intellij.ui.layout.ComponentPredicate
import com.intellij.ui.layout.selectedValueMatches
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
abstract class NextEditProviderSettingsSectionBase : NextEditProviderSettingsSection {
  protected fun selectedIn(context: NextEditProviderSettingsContext): ComponentPredicate =
    context.requireProviderComboBox().selectedValueMatches { provider -> provider != null && matches(provider) }
}
