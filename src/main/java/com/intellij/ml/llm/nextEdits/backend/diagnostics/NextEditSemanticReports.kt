package com.intellij.ml.llm.nextEdits.backend.diagnostics

import kotlinx.serialization.Serializable
import org.jetbrains.annotations.ApiStatus

/** The semantic context collectors; [collectorId] names one in profiles and reports. */
@ApiStatus.Internal
enum class NextEditSemanticCollectorKind(val collectorId: String) {
  /**
   * The collectorId strings are the names profiles and reports use, so renaming one changes what
   * those names refer to.
   */
  RECENT_FILE_CHUNKS("recent_file_chunks"),
  RECENT_LOCATIONS("recent_locations"),
  DEFINITIONS("definitions"),
  USAGES("usages"),
  CLIPBOARD("clipboard"),
  LOOKUP("lookup"),
  RETRIEVAL("retrieval"),
  DIAGNOSTICS("diagnostics"),
}

/** Whether collected context goes into the prompt, is only recorded for comparison, or both. */
@ApiStatus.Internal
@Serializable
enum class NextEditSemanticCollectorPurpose { SERVED, SHADOW, BOTH }

@ApiStatus.Internal
enum class NextEditSemanticCollectorStatus { SUCCESS, TIMED_OUT, FAILED, GLOBAL_TIMEOUT }

/**
 * Only the purpose enum is marked serializable; sending this report through kotlinx serialization
 * needs this class and the status enum marked too.
 */
@ApiStatus.Internal
data class NextEditSemanticCollectorReport(
  val collectorId: String,
  val requestedItems: Int,
  val itemCount: Int,
  val elapsedMs: Long,
  val status: NextEditSemanticCollectorStatus,
  val purpose: NextEditSemanticCollectorPurpose,
  val errorClass: String? = null,
)

/**
 * How one semantic context collection went. The raw-snapshot flags tell whether the unfiltered
 * context was captured for comparison, and whether it equals what was served.
 */
@ApiStatus.Internal
data class NextEditSemanticContextCollectionReport(
  val totalElapsedMs: Long,
  val perCollectorTimeoutMs: Long,
  val totalTimeoutMs: Long,
  val completedWithinTimeout: Boolean,
  val sampled: Boolean,
  val collectors: List<NextEditSemanticCollectorReport>,
  val isRawSnapshotCaptured: Boolean = false,
  val rawSnapshotPresent: Boolean = false,
  val rawEqualsServed: Boolean = false,
)

/** Output of a semantic context experiment, which may complete after the suggestion. */
@ApiStatus.Internal
data class NextEditSemanticExperimentArtifacts(
  val rawTrajectorySnapshotJson: String?,
  val semanticCollectionReport: NextEditSemanticContextCollectionReport,
)
