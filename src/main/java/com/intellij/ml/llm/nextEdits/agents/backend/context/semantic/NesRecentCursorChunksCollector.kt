package com.intellij.ml.llm.nextEdits.agents.backend.context.semantic

import com.intellij.ml.llm.nextEdits.agents.backend.context.NesContextItem
import com.intellij.ml.llm.nextEdits.agents.backend.context.file.lookupPathOrNull
import com.intellij.ml.llm.nextEdits.backend.provider.request.BackendNextEditRequest

/**
 * Collects recent file chunks from files recently touched by the user.
 * This source fires only when [lookupPathOrNull] returns a non-null value.
 */
object NesRecentCursorChunksCollector : NesRelatedFilesCollector {

    override suspend fun collect(
        request: BackendNextEditRequest,
        maxItems: Int,
    ): List<NesContextItem.RecentFileChunk> {
        if (maxItems == 0) return emptyList()
        // The path itself is unused; a missing lookup path only stops collection and yields an
        // empty list.
        lookupPathOrNull(request) ?: return emptyList()

        val recentPlaces = NesRecentPlacesSource(request)
        return recentPlaces.collectRecentFileChunks(maxItems)
    }
}
