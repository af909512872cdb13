package com.intellij.ml.llm.nextEdits.agents.backend.context

import com.intellij.ml.llm.nextEdits.agents.backend.schema.contextPacking.NesContextPackingReport
import kotlinx.serialization.Serializable
import org.jetbrains.annotations.ApiStatus

/**
 * The exact inputs one prompt was built from: the file excerpt, the temporal and semantic evidence
 * that was packed, and the packing decisions (null when no budgeted packing ran). Serialized to
 * JSON for context experiments.
 */
@ApiStatus.Internal
@Serializable
data class TrajectorySnapshot(
  val fileContext: NesFileContext,
  val temporal: NesTemporalEvidenceSnapshot,
  val context: NesContextEvidenceSnapshot,
  val packingReport: NesContextPackingReport? = null,
)
