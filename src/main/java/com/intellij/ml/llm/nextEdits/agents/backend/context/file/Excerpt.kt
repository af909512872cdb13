/*
 * Picks an editable region and a wider context region of a document around a caret, then reads
 * their text as four pieces. buildExcerpt first rejects a caret line that is too long. It then
 * grows a one-offset range at the caret with the editable strategy, and grows that result with the
 * context strategy, so the context encloses the editable region. Each growth step trims blank
 * lines at both ends and is then widened back to cover its input. fillExcerpt later reads the text
 * for a stored Excerpt and the same caret.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.context.file

import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import com.intellij.util.DocumentUtil
import com.intellij.util.concurrency.annotations.RequiresReadLock
import kotlinx.serialization.Serializable
import org.jetbrains.annotations.ApiStatus
import kotlin.ranges.IntRange

/**
 * Offsets into one document; fillExcerpt expects contextStart ≤ editableStart ≤ caret ≤
 * editableEnd ≤ contextEnd.
 */
@Serializable
data class Excerpt(
  val contextStartOffset: Int,
  val editableStartOffset: Int,
  val editableEndOffset: Int,
  val contextEndOffset: Int
)

/**
 * Convenience overload that wraps both token limits in ByTokenLimit strategies.
 */
@RequiresReadLock
@ApiStatus.Internal
fun Document.buildExcerpt(
  editableRegionTokenLimit: Int,
  contextTokenLimit: Int,
  currentLineLengthLimit: Int,
  caretOffset: Int,
): Excerpt? =
  buildExcerpt(
    editableRegionSelectionStrategy = ExcerptRangeSelectionStrategy.ByTokenLimit(editableRegionTokenLimit),
    contextSelectionStrategy = ExcerptRangeSelectionStrategy.ByTokenLimit(contextTokenLimit),
    currentLineLengthLimit = currentLineLengthLimit,
    caretOffset = caretOffset,
  )

@RequiresReadLock
@ApiStatus.Internal
fun Document.buildExcerpt(
  editableRegionSelectionStrategy: ExcerptRangeSelectionStrategy,
  contextSelectionStrategy: ExcerptRangeSelectionStrategy,
  currentLineLengthLimit: Int,
  caretOffset: Int,
): Excerpt? {
  val lineStartOffset = lineStartOffset(caretOffset)
  val lineEndOffset = lineEndOffset(caretOffset)
  /**
   * Returns null when the caret line is too long, e.g. a 150-character line with a limit of 120.
   */
  if ((lineEndOffset - lineStartOffset) > currentLineLengthLimit) return null

  val initialRange = IntRange(caretOffset, caretOffset)
  val editableRange = findRange(initialRange, editableRegionSelectionStrategy)
  /**
   * Context grows from the editable range rather than from the caret, so it encloses the editable
   * region.
   */
  val contextRange = findRange(editableRange, contextSelectionStrategy)

  return Excerpt(
    contextStartOffset = contextRange.first,
    editableStartOffset = editableRange.first,
    editableEndOffset = editableRange.last,
    contextEndOffset = contextRange.last
  )
}

@ApiStatus.Internal
fun Document.fillExcerpt(excerpt: Excerpt, caretOffset: Int): ExcerptContent {
  // The caret splits the editable region in two, so these offsets must be in order for each
  // TextRange.
  val editableRegionPrefix = getText(TextRange(excerpt.editableStartOffset, caretOffset))
  val editableRegionSuffix = getText(TextRange(caretOffset, excerpt.editableEndOffset))
  val beforeEditable = getText(TextRange(excerpt.contextStartOffset, excerpt.editableStartOffset))
  val afterEditable = getText(TextRange(excerpt.editableEndOffset, excerpt.contextEndOffset))

  return ExcerptContent(
    prefix = beforeEditable,
    editablePrefix = editableRegionPrefix,
    editableSuffix = editableRegionSuffix,
    suffix = afterEditable
  )
}

private fun Document.findRange(
  initialRange: IntRange,
  strategy: ExcerptRangeSelectionStrategy,
): IntRange = with(strategy) {
  val expandedRange: IntRange = expand(initialRange)
  val trimmed = trimBlank(expandedRange)
  // Widened back to cover the input, e.g. trimmed 30..70 with input 25..50 gives 25..70.
  trimmed.atLeast(initialRange)
}

private fun IntRange.atLeast(
  range: IntRange,
): IntRange =
  IntRange(
    minOf(first, range.first),
    maxOf(last, range.last)
  )

/**
 * Drops whole blank lines from both ends but keeps at least one line, because each loop stops at
 * the other end's line.
 */
private fun Document.trimBlank(initialRange: IntRange): IntRange {
  if (initialRange.isEmpty()) return initialRange

  var start = initialRange.first
  var end = initialRange.last

  var lineNumber = getLineNumber(start)
  val lastLine = getLineNumber(end)
  while (lineNumber < lastLine && isBlankLine(lineNumber)) {
    lineNumber++
    start = getLineStartOffset(lineNumber)
  }

  lineNumber = lastLine
  val firstLine = getLineNumber(start)
  while (lineNumber > firstLine && isBlankLine(lineNumber)) {
    lineNumber--
    end = getLineEndOffset(lineNumber)
  }

  return IntRange(start, end)
}

fun Document.getText(fromIndex: Int, toIndex: Int): String =
  getText(TextRange(fromIndex, toIndex))

/**
 * Lines that hold only whitespace count as blank.
 */
private fun Document.isBlankLine(lineNumber: Int): Boolean {
  val lineStart = getLineStartOffset(lineNumber)
  val lineEnd = getLineEndOffset(lineNumber)
  return getText(lineStart, lineEnd).isBlank()
}

private fun Document.lineStartOffset(offset: Int): Int =
  DocumentUtil.getLineStartOffset(offset, this)

private fun Document.lineEndOffset(offset: Int): Int =
  DocumentUtil.getLineEndOffset(offset, this)
