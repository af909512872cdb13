/*
 * Holds item counts for three kinds of temporal context.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.schema.createFrom

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
data class NesTemporalContextProfile(
    val coarseHistoryItems: Int,
    val highResolutionHistoryItems: Int = 0,
    val userActions: Int = 0,
) {
    /**
     * True if either non-coarse count is positive, so a profile of (5, 0, 0) gives false.
     */
    val requiresGranularActivity: Boolean
        get() = highResolutionHistoryItems > 0 || userActions > 0
}
