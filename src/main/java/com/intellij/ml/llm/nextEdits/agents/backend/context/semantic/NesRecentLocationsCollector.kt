/*
 * Builds recent editor and navigation location snapshots for a Next Edits request from a
 * recent-places source made for that request. The configuration is fixed at construction, and
 * @JvmOverloads also gives Java callers a no-argument constructor that uses a default
 * configuration.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.context.semantic

import ai.grazie.code.features.common.completion.context.strategy.FullLineRagStrategyConfiguration
import com.intellij.ml.llm.nextEdits.agents.backend.context.NesContextItem
import com.intellij.ml.llm.nextEdits.backend.provider.request.BackendNextEditRequest
import kotlin.jvm.JvmOverloads
import org.jetbrains.annotations.ApiStatus

/**
 * Collects recent editor/navigation locations as [NesContextItem.RecentLocationChunk] snapshots.
 */
@ApiStatus.Internal
class NesRecentLocationsCollector @JvmOverloads constructor(
    private val configuration: FullLineRagStrategyConfiguration = FullLineRagStrategyConfiguration(),
) : NesRelatedFilesCollector {

    /**
     * There is no early return for a zero limit here, so maxItems is always passed straight to the
     * source.
     */
    override suspend fun collect(
        request: BackendNextEditRequest,
        maxItems: Int,
    ): List<NesContextItem.RecentLocationChunk> {
        // A new source is built on every call, so no state is kept between requests.
        val recentPlaces = NesRecentPlacesSource(request)
        return recentPlaces.collectRecentLocationChunks(maxItems, configuration)
    }
}
