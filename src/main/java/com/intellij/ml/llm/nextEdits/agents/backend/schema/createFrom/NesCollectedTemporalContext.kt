/*
 * Holds raw edit histories at two granularities plus user actions, and exposes them merged into a
 * single trajectory list.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.schema.createFrom

import com.intellij.ml.llm.nextEdits.agents.backend.context.NesObservedEvents
import org.jetbrains.annotations.ApiStatus

/**
 * Raw temporal context: edit histories and user actions.
 */
@ApiStatus.Internal
data class NesCollectedTemporalContext(
  val coarseHistory: List<NesObservedEvents.UserEdited>,
  val highResolutionHistory: List<NesObservedEvents.UserEdited>,
  val userActions: List<NesObservedEvents.UserAction>,
) {
  /**
   * A new list is built on each access: all coarse edits, then all high-resolution edits, then all
   * actions, grouped by source rather than interleaved.
   */
  val trajectoryHistory: List<NesObservedEvents>
    get() = coarseHistory + highResolutionHistory + userActions
}
