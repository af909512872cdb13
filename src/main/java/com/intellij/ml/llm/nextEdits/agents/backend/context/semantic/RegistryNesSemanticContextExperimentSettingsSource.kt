/*
 * Reads the semantic-context experiment settings for a request from registry keys, using the
 * defaults given inline. Sampling depends only on the request id, so a given id gets the same
 * answer while the percentage is unchanged. Serving and experiment collector kinds are chosen by
 * per-kind registry checks.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.context.semantic

import com.intellij.ml.llm.nextEdits.backend.diagnostics.NextEditSemanticCollectorKind
import com.intellij.openapi.util.registry.Registry
import kotlin.math.abs
import kotlin.time.DurationUnit
import kotlin.time.toDuration

internal object RegistryNesSemanticContextExperimentSettingsSource : NesSemanticContextExperimentSettingsSource {
  override fun getSettings(requestId: Long): NesSemanticContextExperimentSettings {
    val enabled = Registry.`is`("llm.nextEdit.context.experiments.enabled", false)
    // Clamping to 0..100 means isSampled's early returns handle any out-of-range registry value.
    val samplingPercent = Registry.intValue("llm.nextEdit.context.experiments.sampling.percent", 10).coerceIn(0, 100)
    // A request can be sampled only while experiments are enabled.
    val sampled = enabled && isSampled(requestId, samplingPercent)

    return NesSemanticContextExperimentSettings(
      enabled = enabled,
      sampled = sampled,
      captureRawSnapshot = Registry.`is`("llm.nextEdit.context.experiments.captureRawSnapshot", true),
      shadowPerCollectorTimeout = Registry.intValue("llm.nextEdit.context.experiments.shadow.collector.timeout", 50).toDuration(DurationUnit.MILLISECONDS),
      shadowTotalTimeout = Registry.intValue("llm.nextEdit.context.experiments.shadow.total.timeout", 75).toDuration(DurationUnit.MILLISECONDS),
      serveEnabledKinds = enabledKinds(true, NextEditSemanticCollectorKind::isServeEnabledInRegistry),
      experimentEnabledKinds = enabledKinds(true, NextEditSemanticCollectorKind::isExperimentEnabledInRegistry)
    )
  }

  private fun enabledKinds(
    defaultValue: Boolean,
    isEnabled: (NextEditSemanticCollectorKind, defaultValue: Boolean) -> Boolean
  ): Set<NextEditSemanticCollectorKind> =
    NextEditSemanticCollectorKind.entries.filterTo(linkedSetOf()) { kind ->
      isEnabled(kind, defaultValue)
    }

  private fun isSampled(requestId: Long, samplingPercent: Int): Boolean {
    if (samplingPercent <= 0) {
      return false
    }
    if (samplingPercent >= 100) {
      return true
    }

    // Only the last two decimal digits of the id matter. With 10 percent, id 205 gives 5 < 10 and
    // is sampled, while id -1234 gives 34 and is not.
    return (abs(requestId) % 100L) < samplingPercent.toLong()
  }
}
