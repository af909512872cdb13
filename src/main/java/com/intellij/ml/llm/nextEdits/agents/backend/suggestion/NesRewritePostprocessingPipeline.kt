/*
 * Cleans up a raw model suggestion for a rewrite window. Transformers first rewrite it against the
 * editable region. Each filter from getAll must then accept the rewritten text, or the caller gets
 * null instead.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.suggestion

import com.intellij.ml.llm.nextEdits.backend.diagnostics.BackendNextEditDiagnosticsLogger
import com.intellij.ml.llm.nextEdits.backend.suggestion.NextEditSuggestionTransformer
import com.intellij.openapi.diagnostic.Logger
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
object NesRewritePostprocessingPipeline {
  private val LOG = BackendNextEditDiagnosticsLogger(Logger.getInstance(NesRewritePostprocessingPipeline::class.java))

  suspend fun postprocess(modelSuggestion: String, window: NesRewriteWindow): String? {
    val newSuggestion = runTransformersOnModelSuggestion(modelSuggestion, window)
    // Filters see the transformed text, not the raw one.
    return if (runFiltersOnModelSuggestion(newSuggestion, window)) newSuggestion else null
  }

  suspend fun runFiltersOnModelSuggestion(modelSuggestion: String, window: NesRewriteWindow): Boolean {
    // Stops at the first filter that rejects, so later filters never run and only that filter's id
    // is logged.
    for (filter in NextEditSuggestionFilter.getAll()) {
      if (!filter.accepts(modelSuggestion, window)) {
        LOG.debug("Model suggestion is filtered out by '${filter.id}' filter")
        return false
      }
    }
    return true
  }

  suspend fun runTransformersOnModelSuggestion(modelSuggestion: String, window: NesRewriteWindow): String =
    NextEditSuggestionTransformer.transform(window.editableRegion, modelSuggestion)
}
