/*
 * Adds the next-edit "ai-completion" feature to the third-party AI provider settings. The display
 * name is looked up in the bundle on each read.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.settings

import com.intellij.ml.llm.core.settings.ThirdPartyAiProviderFeatureSettingsContext
import com.intellij.ml.llm.core.settings.ThirdPartyAiProviderFeatureSettingsContributor
import com.intellij.ml.llm.nextEdits.agents.backend.AgentsNextEditBundle
import com.intellij.ui.dsl.builder.Panel
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
internal class NextEditAiCompletionSettingsContributor : ThirdPartyAiProviderFeatureSettingsContributor {
  override val id: String = "ai-completion"
  override val displayName: String
    get() = AgentsNextEditBundle.message("next.edit.providers.configurable.ai.completion")

  override fun createRows(panel: Panel, context: ThirdPartyAiProviderFeatureSettingsContext) {
    // A new NextEditAiCompletionSettingsPanel is made from the given context on every call, so no
    // panel state carries over between createRows calls.
    NextEditAiCompletionSettingsPanel(context).createRows(panel)
  }
}
