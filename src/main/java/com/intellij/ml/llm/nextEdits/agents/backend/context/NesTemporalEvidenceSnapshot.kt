/*
 * Holds observed events split into coarse edits, high-resolution edits and user actions. allItems
 * joins the three lists into one timeline, and fromItems splits a mixed list back into them.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.context

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.jetbrains.annotations.ApiStatus

@Serializable
@ApiStatus.Internal
data class NesTemporalEvidenceSnapshot(
  @SerialName("coarseHistory")
  val coarseHistory: List<NesObservedEvents.UserEdited> = emptyList(),
  @SerialName("highResolutionHistory")
  val highResolutionHistory: List<NesObservedEvents.UserEdited> = emptyList(),
  @SerialName("userActions")
  val userActions: List<NesObservedEvents.UserAction> = emptyList(),
) {
  fun allItems(): List<NesObservedEvents> {
    val items = coarseHistory + highResolutionHistory + userActions
    // Without a sequence number on every event, the concatenated order is kept as is.
    return if (items.any { it.sequence == null }) {
      items
    }
    else {
      // Sorts by sequence, and equal sequences by timestamp with missing timestamps last. For
      // example, sequences 3, 1, 1 with timestamps 5, null, 2 come out as (1, 2), (1, null), (3,
      // 5).
      items.sortedWith(compareBy<NesObservedEvents> { it.sequence }.thenBy { it.timestamp ?: Long.MAX_VALUE })
    }
  }

  companion object {
    /**
     * Each list keeps its input order. Events that match none of the three filters are not kept.
     */
    fun fromItems(items: List<NesObservedEvents>): NesTemporalEvidenceSnapshot {
      return NesTemporalEvidenceSnapshot(
        coarseHistory = items
          .filterIsInstance<NesObservedEvents.UserEdited>()
          .filter { it.resolution == NesObservedEvents.UserEditResolution.COARSE },
        highResolutionHistory = items
          .filterIsInstance<NesObservedEvents.UserEdited>()
          .filter { it.resolution == NesObservedEvents.UserEditResolution.HIGH_RESOLUTION },
        userActions = items.filterIsInstance<NesObservedEvents.UserAction>(),
      )
    }
  }
}
