/*
 * Supplies definition snippets for a Next Edits request by passing the request and item limit to
 * the project's near-caret semantic context service.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.context.semantic

import com.intellij.ml.llm.nextEdits.agents.backend.context.NesContextItem
import com.intellij.ml.llm.nextEdits.backend.provider.request.BackendNextEditRequest

/**
 * Collects near-caret semantic definition snippets for a Next Edits request.
 */
object NesPsiDefinitionCollector : NesRelatedFilesCollector {
  override suspend fun collect(
    request: BackendNextEditRequest,
    maxItems: Int,
  ): List<NesContextItem.DefinitionChunk> {
    // A zero limit returns at once without touching the service; any other value, negative
    // included, is passed on unchanged.
    if (maxItems == 0) return emptyList()

    // The service is found through the request's own project.
    val service = NesNearCaretSemanticContextService.getInstance(request.project)
    return service.collectDefinitions(request, maxItems)
  }
}
