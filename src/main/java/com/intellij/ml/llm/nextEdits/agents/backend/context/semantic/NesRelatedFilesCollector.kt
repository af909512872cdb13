package com.intellij.ml.llm.nextEdits.agents.backend.context.semantic

import com.intellij.ml.llm.nextEdits.agents.backend.context.NesContextItem
import com.intellij.ml.llm.nextEdits.backend.provider.request.BackendNextEditRequest
import org.jetbrains.annotations.ApiStatus

/**
 * Collects additional file context items related to the current completion request.
 *
 * This interface represents a source of related files that may be relevant to the current AI context.
 */
@ApiStatus.Internal
interface NesRelatedFilesCollector {
    /**
     * Returns items related to the request; maxItems is the caller's cap on how many are wanted.
     */
    suspend fun collect(request: BackendNextEditRequest, maxItems: Int): List<NesContextItem>
}
