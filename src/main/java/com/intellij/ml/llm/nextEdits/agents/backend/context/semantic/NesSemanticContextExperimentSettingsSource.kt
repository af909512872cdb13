/*
 * Contract for one place that may supply experiment settings for a request.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.context.semantic

interface NesSemanticContextExperimentSettingsSource {
  fun getSettings(requestId: Long): NesSemanticContextExperimentSettings?
}
