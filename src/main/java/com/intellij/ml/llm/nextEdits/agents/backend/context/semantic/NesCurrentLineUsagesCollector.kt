package com.intellij.ml.llm.nextEdits.agents.backend.context.semantic

import com.intellij.ml.llm.nextEdits.agents.backend.context.NesContextItem
import com.intellij.ml.llm.nextEdits.backend.provider.request.BackendNextEditRequest

/**
 * Collects usage chunks using the semantic context service.
 */
internal object NesCurrentLineUsagesCollector : NesRelatedFilesCollector {
  override suspend fun collect(request: BackendNextEditRequest, maxItems: Int): List<NesContextItem.UsageChunk> {
    // A zero budget returns an empty list without touching the project service.
    if (maxItems == 0) return emptyList()
    return NesNearCaretSemanticContextService.getInstance(request.project).collectUsages(request, maxItems)
  }
}
