/*
 * Splits semantic context collectors into those that feed the served prompt and diagnostics-only
 * shadows. create filters two baseline profiles by the kinds the settings enable and records the
 * ids they share. purpose then labels any collector id from those sets.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.context.semantic

import com.intellij.ml.llm.nextEdits.agents.backend.context.NesContextCollectionProfile
import com.intellij.ml.llm.nextEdits.backend.diagnostics.NextEditSemanticCollectorPurpose
import org.jetbrains.annotations.ApiStatus
import kotlin.time.Duration

/**
 * Collector split between the collectors whose payload may affect prompt context
 * and the diagnostics-only shadow collectors.
 */
@ApiStatus.Internal
data class NesSemanticCollectionPlan internal constructor(
  val servedProfile: NesContextCollectionProfile,
  val shadowOnlyProfile: NesContextCollectionProfile = NesContextCollectionProfile(),
  val sharedCollectorIds: Set<String> = emptySet(),
  val sampled: Boolean = false,
  val captureRawSnapshot: Boolean = false,
  val shadowPerCollectorTimeout: Duration,
  val shadowTotalTimeout: Duration,
) {

  /**
   * Shared ids are checked first because they also appear in the served requests and would
   * otherwise be labelled SERVED. An id requested nowhere also falls back to SERVED. Example:
   * served ids {a,b} and experiment ids {b,c} give b BOTH, a SERVED, and c SHADOW while the shadow
   * profile still requests c.
   */
  fun purpose(collectorId: String): NextEditSemanticCollectorPurpose = when {
    collectorId in sharedCollectorIds -> NextEditSemanticCollectorPurpose.BOTH
    servedProfile.requestedItems(collectorId) > 0 -> NextEditSemanticCollectorPurpose.SERVED
    shadowOnlyProfile.requestedItems(collectorId) > 0 -> NextEditSemanticCollectorPurpose.SHADOW
    else -> NextEditSemanticCollectorPurpose.SERVED
  }

  companion object {
    fun create(
      servedBaselineProfile: NesContextCollectionProfile,
      experimentBaselineProfile: NesContextCollectionProfile,
      settings: NesSemanticContextExperimentSettings
    ): NesSemanticCollectionPlan {
      val servedProfile = servedBaselineProfile.filterCollectorIds(
        settings.serveEnabledKinds.mapTo(LinkedHashSet()) { it.collectorId }
      )
      // Without an enabled, sampled experiment only the served profile is kept, so shared ids stay
      // empty and sampled and captureRawSnapshot stay false whatever the settings say.
      if (!settings.enabled || !settings.sampled) {
        return NesSemanticCollectionPlan(
          servedProfile = servedProfile,
          shadowPerCollectorTimeout = settings.shadowPerCollectorTimeout,
          shadowTotalTimeout = settings.shadowTotalTimeout,
        )
      }

      val experimentedProfile = experimentBaselineProfile.filterCollectorIds(
        settings.experimentEnabledKinds.mapTo(LinkedHashSet()) { it.collectorId }
      )
      // Shared ids are the collector ids requested by both filtered profiles.
      val servedCollectorIds = servedProfile.requests.mapTo(LinkedHashSet()) { it.collectorId }
      val experimentedCollectorIds = experimentedProfile.requests.mapTo(LinkedHashSet()) { it.collectorId }
      return NesSemanticCollectionPlan(
        servedProfile = servedProfile,
        shadowOnlyProfile = experimentedProfile.subtractOverlaps(servedProfile),
        sharedCollectorIds = servedCollectorIds.intersect(experimentedCollectorIds),
        sampled = true,
        captureRawSnapshot = settings.captureRawSnapshot,
        shadowPerCollectorTimeout = settings.shadowPerCollectorTimeout,
        shadowTotalTimeout = settings.shadowTotalTimeout,
      )
    }
  }
}
