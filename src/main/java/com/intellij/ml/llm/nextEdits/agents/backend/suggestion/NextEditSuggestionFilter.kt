/*
 * Declares checks that accept or reject a model's raw suggestion for a rewrite window, and builds
 * the active set.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.suggestion

import com.intellij.openapi.util.registry.Registry
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
interface NextEditSuggestionFilter {
  val id: String

  suspend fun accepts(modelSuggestion: String, window: NesRewriteWindow): Boolean

  companion object {
    fun getAll(): List<NextEditSuggestionFilter> = buildList {
      add(ExtraBackticksSuggestionFilter)
      // The deletion filter is added only when this registry flag is on, after the always-present
      // backticks filter.
      if (Registry.`is`("llm.nextEdit.filter.deletion.at.editable.region.start")) {
        add(DeletionAtEditableRangeStartFilter)
      }
    }
  }
}
