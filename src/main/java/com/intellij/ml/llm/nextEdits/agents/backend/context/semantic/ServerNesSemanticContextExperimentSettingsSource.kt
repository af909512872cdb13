/*
 * Settings source that returns null for every request id.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.context.semantic

internal object ServerNesSemanticContextExperimentSettingsSource : NesSemanticContextExperimentSettingsSource {
  override fun getSettings(requestId: Long): NesSemanticContextExperimentSettings? {
    return null
  }
}
