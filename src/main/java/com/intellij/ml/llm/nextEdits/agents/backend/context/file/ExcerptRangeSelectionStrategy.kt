/*
 * Widens an initial offset range in a Document into an excerpt range by one of three strategies.
 * The token and line strategies pass budget and cost lambdas to expandRangeWithBudget, while the
 * line-window strategy computes line bounds directly.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.context.file

import com.intellij.ml.llm.nextEdits.backend.util.estimateTokenCount
import com.intellij.ml.llm.nextEdits.backend.util.expandRangeWithBudget
import com.intellij.openapi.editor.Document
import kotlin.ranges.IntRange
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
sealed interface ExcerptRangeSelectionStrategy {
  fun Document.expand(
    initialRange: IntRange,
  ): IntRange

  data class ByTokenLimit(val maxTokens: Int) : ExcerptRangeSelectionStrategy {
    override fun Document.expand(initialRange: IntRange): IntRange =
      expandRangeWithBudget(
        document = this,
        initialRange = initialRange,
        budgetForSide = { startOffset, endOffset ->
          maxTokens - estimateTokenCount(getText(startOffset, endOffset))
        },
        costOf = { estimateTokenCount(it) },
      )
  }

  data class ByLineCount(val maxLines: Int) : ExcerptRangeSelectionStrategy {
    override fun Document.expand(initialRange: IntRange): IntRange =
      expandRangeWithBudget(
        document = this,
        initialRange = initialRange,
        budgetForSide = { _, _ -> maxLines.coerceAtLeast(1) - 1 },
        costOf = { 1 },
      )
  }

  data class ByRelativeLineWindow(
    val linesBefore: Int,
    val linesAfter: Int,
  ) : ExcerptRangeSelectionStrategy {
    override fun Document.expand(initialRange: IntRange): IntRange {
      // Only the range's start offset picks the window; its end is ignored.
      val caretLine = getLineNumber(initialRange.first)
      val startLine = (caretLine - linesBefore.coerceAtLeast(0)).coerceAtLeast(0)
      val endLine = (caretLine + linesAfter.coerceAtLeast(0)).coerceAtMost(lineCount - 1)
      return IntRange(getLineStartOffset(startLine), getLineEndOffset(endLine))
    }
  }
}
