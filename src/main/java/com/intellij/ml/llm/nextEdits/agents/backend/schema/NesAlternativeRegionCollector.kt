/*
 * Picks one place in a file, away from the caret, where a next-edit prediction could also be
 * tried, using recent diffs of the same file, error diagnostics and word occurrences. collect
 * turns each matching edit's unified diff into DiffHints and merges them. It then tries four
 * sources in a fixed order and keeps the first region found: deleted lines seen elsewhere, the
 * nearest distant error, a repeated token, and finally the window below the caret. LineIndex holds
 * the line start offsets and cuts every region, so the result has zero or one element.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.schema

import com.intellij.ml.llm.nextEdits.agents.backend.context.NesContextItem
import com.intellij.ml.llm.nextEdits.agents.backend.context.NesObservedEvents
import org.jetbrains.annotations.ApiStatus
import kotlin.math.abs

/**
 * Tuning limits for picking alternative regions.
 */
private const val LINES_BEFORE_TARGET = 2
private const val TARGET_WINDOW_LINES = 6
/**
 * Every distance test is strict, so a line exactly 10 lines from the caret is never used.
 */
private const val MINIMUM_DISTANCE_FROM_CARET = 10
/**
 * Upper bound on how many lines an added word may appear on to be chosen as a token.
 */
private const val MAX_TOKEN_OCCURRENCES = 5

/** Picks at most one alternative prediction region from the current file and edit history, trying each kind of hint in turn. */
@ApiStatus.Internal
object NesAlternativeRegionCollector {
  fun collect(
    filepath: String,
    fileContents: String,
    caretOffset: Int,
    history: List<NesObservedEvents.UserEdited>,
    diagnostics: List<NesContextItem.DiagnosticResult>
  ): List<NesAlternativeRegion> {
    if (fileContents.isEmpty()) return emptyList()

    val lines = LineIndex(filepath, fileContents)
    // A 0-based line index, found after the offset is clamped into the file.
    val caretLine = lines.lineAt(caretOffset)
    // Hints come only from edits to this file, and the fold keeps the reversed history order, so
    // hints from later list entries come first in each list.
    val hints = history.asReversed().asSequence()
      .filter { it.filepath == filepath }
      .map(::parseDiffHints)
      .fold(DiffHints(), DiffHints::plus)

    // The Elvis chain stops at the first non-null source, so later sources are never evaluated
    // once one matches.
    return listOfNotNull(
      findDeletedLine(lines, hints.deletedLines)
        ?: findDiagnostic(lines, diagnostics, caretLine)
        ?: findToken(lines, hints, caretLine)
        ?: findRegionAfterCursor(lines, caretLine)
    )
  }

  private data class DiffHints(
    val deletedLines: List<DeletedLine> = emptyList(),
    val addedWords: List<String> = emptyList(),
    val deletedWords: List<String> = emptyList(),
  ) {
    /**
     * Plain list concatenation: duplicates are kept and the receiver's items stay first.
     */
    operator fun plus(other: DiffHints) = DiffHints(
      deletedLines + other.deletedLines,
      addedWords + other.addedWords,
      deletedWords + other.deletedWords,
    )
  }

  private class LineIndex(private val filepath: String, private val contents: String) {
    /**
     * Start offset of each line; a trailing newline adds an empty last line, so "a\nb\n" gives [0,
     * 2, 4], which is three lines.
     */
    private val starts = buildList {
      add(0)
      contents.forEachIndexed { index, character -> if (character == '\n') add(index + 1) }
    }.toIntArray()

    val indices: IntRange
      get() = starts.indices

    val lineCount: Int
      get() = starts.size

    /**
     * Works for any offset, because the offset is clamped and the result is never below 0.
     */
    fun lineAt(offset: Int): Int {
      val result = starts.binarySearch(offset.coerceIn(0, contents.length))
      return if (result >= 0) result else (-result - 2).coerceAtLeast(0)
    }

    fun text(line: Int): String {
      val start = starts[line]
      val end = if (line + 1 < starts.size) starts[line + 1] else contents.length
      // Strips "\n" and then "\r", so CRLF lines come back without their line break.
      return contents.substring(start, end).removeSuffix("\n").removeSuffix("\r")
    }

    fun allWords(): Sequence<String> = sequence {
      for (line in indices) yieldAll(word.findAll(text(line)).map { it.value })
    }

    /**
     * Needs a whole-word match, so "foo" does not match in "foobar"; each line is counted once,
     * however often the word appears on it.
     */
    fun occurrences(token: String): List<Int> = indices.filter { line ->
      word.findAll(text(line)).any { it.value == token }
    }

    // Takes up to two lines before the target line and at least six lines starting from it, clamped to the file.
    fun region(targetLine: Int, targetLineCount: Int): NesAlternativeRegion {
      // Always valid, because starts always holds at least offset 0.
      val safeTargetLine = targetLine.coerceIn(0, lineCount - 1)
      val startLine = (safeTargetLine - LINES_BEFORE_TARGET).coerceAtLeast(0)
      // The window is max(count, 1) lines plus padding up to six. A count of 1 gives the target
      // line plus 5 lines; a count of 4 gives 4 plus 2; a count above 6 gives exactly that many
      // lines.
      val endLine = (safeTargetLine + maxOf(targetLineCount, 1) + (TARGET_WINDOW_LINES - targetLineCount).coerceAtLeast(0)).coerceAtMost(lineCount)
      val startOffset = starts[startLine]
      val endOffset = if (endLine < lineCount) starts[endLine] else contents.length
      // The caret goes at the end of the target line's text, before its line break. With the
      // region starting at offset 5 and a 3-character target line at offset 15, the caret offset
      // is 13.
      val targetLineEnd = starts[safeTargetLine] + text(safeTargetLine).length
      return NesAlternativeRegion(filepath, startLine, contents.substring(startOffset, endOffset), targetLineEnd - startOffset)
    }
  }

  /**
   * originalLine is 1-based, on the old side of the diff.
   */
  private data class DeletedLine(val content: String, val originalLine: Int)

  /**
   * A deleted line qualifies only if it has at least 3 distinct words. The first file line whose
   * trimmed text contains it wins, except the line at its old position, which is compared by
   * converting the 0-based index to 1-based.
   */
  private fun findDeletedLine(lines: LineIndex, deletedLines: List<DeletedLine>): NesAlternativeRegion? =
    deletedLines.firstNotNullOfOrNull { (content, originalLine) ->
      content.takeIf { word.findAll(it).map(MatchResult::value).toSet().size >= 3 }
        ?.let { needle -> lines.indices.firstOrNull { it + 1 != originalLine && needle in lines.text(it).trim() } }
        ?.let { lines.region(it, 4) }
    }

  /**
   * Only ERROR diagnostics count, case-insensitively, and they must be more than 10 lines from the
   * caret; the nearest one wins and its line is clamped by region.
   */
  private fun findDiagnostic(lines: LineIndex, diagnostics: List<NesContextItem.DiagnosticResult>, caretLine: Int) =
    diagnostics.asSequence()
      .filter { it.severity.equals("ERROR", true) }
      .filter { abs(it.lineNumber - caretLine) > MINIMUM_DISTANCE_FROM_CARET }
      .minByOrNull { abs(it.lineNumber - caretLine) }
      ?.let { lines.region(it.lineNumber, 1) }

  private fun findToken(lines: LineIndex, hints: DiffHints, caretLine: Int): NesAlternativeRegion? {
    val fileTokens = lines.allWords().toSet()
    // A deleted word is used only when exactly one distinct word longer than one character is
    // still in the file; with two or more candidates, singleOrNull gives null and the added words
    // are tried instead.
    val token = hints.deletedWords.asSequence()
      .filter { it.length > 1 && it in fileTokens }
      .distinct()
      .singleOrNull()
      ?: hints.addedWords.asSequence()
        .distinct()
        .firstOrNull { token ->
          val occurrences = lines.occurrences(token)
          occurrences.size in 2..MAX_TOKEN_OCCURRENCES && occurrences.any { abs(it - caretLine) > MINIMUM_DISTANCE_FROM_CARET }
        }
        ?: return null

    // Of that token's distant occurrences, the one nearest the caret is chosen.
    val line = lines.occurrences(token)
      .filter { abs(it - caretLine) > MINIMUM_DISTANCE_FROM_CARET }
      .minByOrNull { abs(it - caretLine) }
      ?: return null
    return lines.region(line, 1)
  }

  private fun findRegionAfterCursor(lines: LineIndex, caretLine: Int): NesAlternativeRegion? =
    (caretLine + 1 + TARGET_WINDOW_LINES).takeIf { it < lines.lineCount }?.let { lines.region(it, TARGET_WINDOW_LINES) }

  private fun parseDiffHints(item: NesObservedEvents.UserEdited): DiffHints {
    // Only the old-side start line of each hunk header is used to track original line numbers.
    var sourceLine = 0
    var seenHunkHeader = false
    val deletedLines = mutableListOf<DeletedLine>()
    val addedWords = mutableListOf<String>()
    val deletedWords = mutableListOf<String>()

    for (line in item.unifiedDiff.lineSequence()) {
      val header = hunkHeader.matchEntire(line)
      when {
        header != null -> {
          sourceLine = header.groupValues[1].toInt() - 1
          seenHunkHeader = true
        }
        // File headers, which come before the first hunk header, are skipped before the
        // single-sign checks, since "---" would otherwise count as a deleted line.
        !seenHunkHeader && (line.startsWith("---") || line.startsWith("+++")) -> Unit
        line.startsWith("-") -> {
          val content = line.drop(1)
          deletedLines += DeletedLine(content.trim(), sourceLine + 1)
          deletedWords += word.findAll(content).map { it.value }
          sourceLine++
        }
        line.startsWith("+") -> addedWords += word.findAll(line.drop(1)).map { it.value }
        // Any other line, such as one starting with a backslash, changes nothing.
        line.startsWith(" ") -> sourceLine++
      }
    }
    return DiffHints(deletedLines, addedWords, deletedWords)
  }

  /**
   * Only group 1, the old-side start, is read; the count and new-side groups are matched but
   * ignored.
   */
  private val hunkHeader = Regex("""^@@ -(\d+)(?:,(\d+))? \+(\d+)(?:,(\d+))? @@.*$""")
  private val word = Regex("""\w+""")
}
