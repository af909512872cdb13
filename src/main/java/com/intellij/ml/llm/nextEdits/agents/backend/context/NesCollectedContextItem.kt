/*
 * Wraps one collector's context payload with its purpose, rank, optional timing, source kind,
 * privacy class and optional language and applicability, as a serializable record.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.context

import com.intellij.ml.llm.nextEdits.backend.diagnostics.NextEditSemanticCollectorPurpose
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import org.jetbrains.annotations.ApiStatus

/** One named collector's contribution plus provenance metadata. */
@Serializable
@ApiStatus.Internal
data class NesCollectedContextItem(
  val collectorId: String,
  val payload: NesContextItem,
  val purpose: NextEditSemanticCollectorPurpose,
  val rank: Int,
  val elapsedMs: Long? = null,
  val sourceKind: NesContextSourceKind,
  val privacyClass: NesContextPrivacyClass,
  val languageId: String? = null,
  val applicability: String? = null
) {
  /**
   * Not serialized; rebuilt from collectorId and rank on each construction, so collectorId
   * "imports" with rank 2 gives "imports#2", and two items sharing both values get the same id.
   */
  @Transient
  val stableId: String = "$collectorId#$rank"
}
