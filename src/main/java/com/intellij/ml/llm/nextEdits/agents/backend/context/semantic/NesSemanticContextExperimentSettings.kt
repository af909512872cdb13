/*
 * Inputs read by NesSemanticCollectionPlan.create. Serve-enabled kinds filter the served profile.
 * Experiment-enabled kinds filter the experiment profile, but only when enabled and sampled are
 * both true.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.context.semantic

import com.intellij.ml.llm.nextEdits.backend.diagnostics.NextEditSemanticCollectorKind
import org.jetbrains.annotations.ApiStatus
import kotlin.time.Duration

@ApiStatus.Internal
data class NesSemanticContextExperimentSettings internal constructor(
  val enabled: Boolean,
  val sampled: Boolean,
  val captureRawSnapshot: Boolean,
  val shadowPerCollectorTimeout: Duration,
  val shadowTotalTimeout: Duration,
  val serveEnabledKinds: Set<NextEditSemanticCollectorKind>,
  val experimentEnabledKinds: Set<NextEditSemanticCollectorKind>,
)
