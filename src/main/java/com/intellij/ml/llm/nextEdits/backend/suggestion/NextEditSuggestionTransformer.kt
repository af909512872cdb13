package com.intellij.ml.llm.nextEdits.backend.suggestion

import org.jetbrains.annotations.ApiStatus

/** Normalizes a model's rewrite of an editable region before the suggestion filters see it. */
@ApiStatus.Internal
object NextEditSuggestionTransformer {
  /**
   * Gives [modelSuggestion] the same trailing line break as [editableRegion], so that a model
   * adding or dropping the final newline does not show up as an edit of the last line.
   */
  fun transform(editableRegion: String, modelSuggestion: String): String = when {
    // Only the final line break is matched, and at most one is added or removed, so other blank
    // lines at the end of the suggestion stay as they are.
    editableRegion.endsWith('\n') && !modelSuggestion.endsWith('\n') -> modelSuggestion + '\n'
    // removeSuffix drops a single break: against a region without one, "b\n\n" becomes "b\n".
    !editableRegion.endsWith('\n') && modelSuggestion.endsWith('\n') -> modelSuggestion.removeSuffix("\n")
    else -> modelSuggestion
  }
}
