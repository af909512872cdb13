package com.intellij.ml.llm.nextEdits.agents.backend.suggestion

import com.intellij.ml.diagnostics.debug
import com.intellij.ml.llm.nextEdits.backend.diagnostics.BackendNextEditDiagnosticsLogger
import com.intellij.openapi.diagnostic.Logger
import org.jetbrains.annotations.VisibleForTesting

/**
 * This filter is a defense against this problem: LLM-18669
 */
@VisibleForTesting
internal object DeletionAtEditableRangeStartFilter : NextEditSuggestionFilter {
  override val id: String = "raw_suggestion_deletion_at_editable_range_start"

  private val LOG = BackendNextEditDiagnosticsLogger(Logger.getInstance(DeletionAtEditableRangeStartFilter::class.java))

  override suspend fun accepts(modelSuggestion: String, window: NesRewriteWindow): Boolean {
    val editableRegion = window.editableRegion

    // Blank input gives nothing to compare, so it passes; a suggestion with more lines than the
    // region cannot be a start deletion.
    if (modelSuggestion.isBlank() || editableRegion.isBlank()) return true

    val initialLines = editableRegion.lines()
    val suggestionLines = modelSuggestion.lines()

    if (initialLines.isEmpty() || suggestionLines.isEmpty() || suggestionLines.size > initialLines.size) return true

    // Fast path. Sometimes suggestions contain the tail part of original { editableRegion (not trimmed at the start) }.
    if (initialLines.endWith(suggestionLines)) {
      if (initialLines.size != suggestionLines.size) {
        val removedLines = initialLines.take(initialLines.size - suggestionLines.size)
        if (removedLines.all { it.isBlankOrCommentLikeLine() }) {
          return true
        }
        else {
          LOG.debug { "Only a few lines were removed from the editable region. Looks like LLM-18669." }
          return false
        }
      }
      else {
        return true
      }
    }

    // Only leading whitespace is dropped, so lines whose start was cut off still match their
    // originals.
    val trimmedInitialLines = initialLines.map { it.trimStart() }
    val trimmedSuggestionLines = suggestionLines.map { it.trimStart() }

    // Null means some suggestion line has no match in order, so this is an ordinary rewrite and
    // passes. Example: suggestion ["b","c"] in region ["a","b","c"] maps to [1,2].
    val suggestionToInitialLinesMapping = trimmedSuggestionLines.findStrictlyIncreasingIndexMappingIn(trimmedInitialLines)
    if (suggestionToInitialLinesMapping == null) {
      // This is not the case we analyze here
      return true
    }
    else {
      val firstMappedLine = suggestionToInitialLinesMapping.first()
      assert(firstMappedLine >= 0)

      // A first match past index 0 means every region line before it is absent from the
      // suggestion.
      if (firstMappedLine > 0) {
        // Some lines are removed from the start.
        // We only accept the case if the removed lines are blank or comments.
        val removedLines = initialLines.take(firstMappedLine)
        if (removedLines.all { it.isBlankOrCommentLikeLine() }) {
          return true
        }
        else {
          LOG.debug { "A few removed lines (including the first one) and maybe some lines are trimmed at their start. Looks like LLM-18669." }
          return false
        }
      }
      else {
        // This means: firstMappedLine == 0, the first suggestion line matches the first initial line after trimming.
        if (suggestionLines[0] == initialLines[0]) {
          return true
        }
        // The first line is trimmed at its start. Looks weird, we don't accept it
        if (suggestionLines.size == initialLines.size) {
          LOG.debug { "Some lines (including the first one) are trimmed at their start. Looks like LLM-18669." }
        }
        else {
          LOG.debug { "Some lines are trimmed at their start and some lines are removed. Looks like LLM-18669." }
        }
        // Reached only when the first line matched after trimming but not before, so its leading
        // whitespace was cut.
        return false
      }

    }
  }

  /**
   * Compares the trailing slice by element equality; an empty other list always matches.
   */
  private fun <T> List<T>.endWith(other: List<T>): Boolean {
    return this.size >= other.size && this.subList(this.size - other.size, this.size) == other
  }

  /**
   * Prefix checks only; any line beginning with "*" counts, including code that starts with it.
   */
  private fun String.isBlankOrCommentLikeLine(): Boolean {
    val line = this@isBlankOrCommentLikeLine.trimStart()
    if (line.isBlank()) return true

    return line.startsWith("//") || line.startsWith("#") ||
           line.startsWith("/*") || line.startsWith("*") || line.startsWith("*/") ||
           line.startsWith("<!--") || line.startsWith("-->")
  }

  @VisibleForTesting
  fun <T> List<T>.findStrictlyIncreasingIndexMappingIn(other: List<T>): List<Int>? {
    if (this.size > other.size) return null

    val result = mutableListOf<Int>()
    var indexInOther = 0
    for (element in this) {
      while (indexInOther < other.size && element != other[indexInOther]) {
        indexInOther++
      }
      if (indexInOther >= other.size) {
        return null
      }
      result.add(indexInOther)
      // Moving past the match keeps one region line from serving two suggestion lines.
      indexInOther++
    }

    assert(result.size == this.size)
    return result
  }
}
