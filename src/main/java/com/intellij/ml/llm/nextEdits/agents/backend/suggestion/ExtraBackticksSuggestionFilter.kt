/*
 * Rejects a suggestion whose triple backticks look stray: it ends with a backtick fence line that
 * the editable region does not end with, or the whole window's fence count comes out odd.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.suggestion

internal object ExtraBackticksSuggestionFilter : NextEditSuggestionFilter {
  override val id: String = "raw_suggestion_extra_backticks"

  override suspend fun accepts(modelSuggestion: String, window: NesRewriteWindow): Boolean {
    val backticksInSuggestion = count(modelSuggestion, "```")
    if (backticksInSuggestion == 0)
      return true
    val editableRange = window.editableRegion
    if (modelSuggestion.endsWithBackticksOnNewLine() && (!editableRange.endsWithBackticksOnNewLine()))
      return false
    val backticksNumber = count(window.contextBefore, "```") + count(window.contextAfter, "```") + backticksInSuggestion
    return backticksNumber % 2 == 0
  }

  /**
   * Counts overlapping matches, so a run of four backticks counts as two fences.
   */
  private fun count(text: String, str: String): Int = text.windowedSequence(str.length).count { it == str }

  private fun String.endsWithBackticksOnNewLine(): Boolean {
    return this.trimEnd().endsWith("\n```")
  }
}
