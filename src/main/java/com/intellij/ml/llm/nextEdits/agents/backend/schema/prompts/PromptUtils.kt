/*
 * Turns a recorded user edit into a diff that undoes it within a code excerpt. reverseDiff parses
 * the edit's unified diff into hunks and keeps those whose new-side lines overlap the excerpt. It
 * returns null unless every such hunk lies wholly inside the excerpt. It then swaps each hunk's
 * sides and change types and shifts the result by the excerpt's start line.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.schema.prompts

import com.intellij.ml.llm.nextEdits.agents.backend.context.NesObservedEvents
import com.intellij.ml.llm.nextEdits.common.diff.Change
import com.intellij.ml.llm.nextEdits.common.diff.Hunk
import com.intellij.ml.llm.nextEdits.common.diff.TextDiff
import com.intellij.ml.llm.nextEdits.common.diff.shiftLines
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
public object PromptUtils {
  /**
   * Returns null when the diff has no parsable hunks, when none touch the excerpt, or when one
   * crosses its edge; lineNumberStart is the excerpt's 0-based first line.
   */
  public fun reverseDiff(
    item: NesObservedEvents.UserEdited,
    changedCode: String,
    lineNumberStart: Int,
  ): TextDiff? {
    val hunks = parseGitDiffHunks(item.unifiedDiff)
    if (hunks.isEmpty()) return null

    val excerptLineCount = changedCode.countLines
    // Hunk headers count lines from 1, so the excerpt's lines do too: a 0-based start of 10 with 3
    // lines covers lines 11 to 13 inclusive.
    val excerptStartLine = lineNumberStart + 1
    val excerptEndLine = lineNumberStart + excerptLineCount

    // Matches on each hunk's target (+) side, the lines as they read after the edit.
    val intersectingHunks = hunks.filter { hunk ->
      intersectsTarget(hunk, excerptStartLine, excerptEndLine)
    }
    if (intersectingHunks.isEmpty()) return null

    // Give up if any intersecting hunk reaches outside the excerpt.
    if (intersectingHunks.any { hunk ->
        !isTargetContainedIn(hunk, excerptStartLine, excerptEndLine)
      }) {
      return null
    }

    val reversed = TextDiff(
      intersectingHunks.map { hunk -> hunk.reversedForPatch() }
    )

    return if (lineNumberStart == 0) reversed else reversed.shiftLines(-lineNumberStart)
  }

  /**
   * Matches "@@ -a[,b] +c[,d] @@" headers and captures the four numbers; any section text after
   * the second "@@" is ignored.
   */
  private val HUNK_HEADER_REGEX: Regex = Regex("""^@@ -(\d+)(?:,(\d+))? \+(\d+)(?:,(\d+))? @@.*$""")

  /**
   * Scans line by line: text before the first header is skipped, and each header collects the
   * following lines up to the next line starting with "@@".
   */
  private fun parseGitDiffHunks(unifiedDiff: String): List<Hunk> {
    if (unifiedDiff.isBlank()) return emptyList()

    // Strips "\r" so CRLF diffs still match the header regex and the prefix checks.
    val lines = unifiedDiff.lineSequence().map { it.removeSuffix("\r") }.toList()

    val hunks = mutableListOf<Hunk>()
    var i = 0
    while (i < lines.size) {
      val line = lines[i]
      val match = HUNK_HEADER_REGEX.matchEntire(line)
      if (match == null) {
        i++
        continue
      }

      // The regex already guarantees digits, so toIntOrNull fails only on numbers too large for
      // Int; such a header is skipped like any non-header line.
      val sourceStart = match.groupValues[1].toIntOrNull() ?: run { i++; continue }
      // An omitted count means one line, as in the unified format: "@@ -7 +7 @@" gives lengths of
      // 1.
      val sourceLen = match.groupValues[2].toIntOrNull() ?: 1
      val targetStart = match.groupValues[3].toIntOrNull() ?: run { i++; continue }
      val targetLen = match.groupValues[4].toIntOrNull() ?: 1

      i++

      val changes = mutableListOf<Change>()
      // Any line beginning with "@@" ends the hunk, and the outer loop re-examines it as a
      // possible header.
      while (i < lines.size && !lines[i].startsWith("@@")) {
        val hunkLine = lines[i]

        // Skip "---"/"+++" file header lines, which can only follow once the header's line counts
        // are used up; before that they delete a line starting with "--" or add one with "++".
        if ((hunkLine.startsWith("+++") || hunkLine.startsWith("---")) &&
            changes.count { it.type != Change.Type.Addition } >= sourceLen &&
            changes.count { it.type != Change.Type.Deletion } >= targetLen) {
          i++
          continue
        }

        val change = when {
          hunkLine.startsWith("+") -> Change(hunkLine.drop(1), Change.Type.Addition)
          hunkLine.startsWith("-") -> Change(hunkLine.drop(1), Change.Type.Deletion)
          hunkLine.startsWith(" ") -> Change(hunkLine.drop(1), Change.Type.Context)
          hunkLine.startsWith("\\") -> null // "\ No newline at end of file"
          // A blank line counts as an empty context line, covering diffs whose single-space
          // context prefix was stripped.
          hunkLine.isEmpty() -> Change("", Change.Type.Context)
          else -> null
        }

        if (change != null) changes.add(change)
        i++
      }

      hunks.add(
        Hunk(
          sourceStart = sourceStart,
          sourceLength = sourceLen,
          targetStart = targetStart,
          targetLength = targetLen,
          changes = changes,
        )
      )
    }

    return hunks
  }

  /**
   * Swaps the sides so the hunk turns the edited text back into the original; the order of changes
   * is kept.
   */
  private fun Hunk.reversedForPatch(): Hunk = Hunk(
    sourceStart = targetStart,
    sourceLength = targetLength,
    targetStart = sourceStart,
    targetLength = sourceLength,
    changes = changes.map { change -> change.reversedForPatch() }
  )

  private fun Change.reversedForPatch(): Change {
    val inverted = when (type) {
      Change.Type.Addition -> Change.Type.Deletion
      Change.Type.Deletion -> Change.Type.Addition
      Change.Type.Context -> Change.Type.Context
    }
    return Change(content, inverted)
  }

  private fun intersectsTarget(
    hunk: Hunk,
    excerptStartLine: Int,
    excerptEndLine: Int
  ): Boolean {
    if (excerptEndLine < excerptStartLine) return false

    val hunkStart = hunk.targetStart
    // A pure insertion-free range (+length 0) is treated as the single line at targetStart: "+5,0"
    // gives 5..5, while "+12,4" gives 12..15, which overlaps an excerpt of 11..13 without being
    // contained in it, so reverseDiff returns null.
    val hunkEnd =
      if (hunk.targetLength == 0) hunk.targetStart else hunk.targetStart + hunk.targetLength - 1

    return hunkStart <= excerptEndLine && hunkEnd >= excerptStartLine
  }

  private fun isTargetContainedIn(
    hunk: Hunk,
    excerptStartLine: Int,
    excerptEndLine: Int,
  ): Boolean {
    if (excerptEndLine < excerptStartLine) return false

    val hunkStart = hunk.targetStart
    val hunkEnd =
      if (hunk.targetLength == 0) hunk.targetStart else hunk.targetStart + hunk.targetLength - 1

    // Requires both ends to lie inside the excerpt, unlike the overlap test in intersectsTarget.
    return hunkStart >= excerptStartLine && hunkEnd <= excerptEndLine
  }

  /**
   * Counts lineSequence pieces, so "" is 1 line and "a\nb\n" is 3, the trailing empty line
   * included.
   */
  internal val String.countLines: Int
    get() = lineSequence().count()

  /**
   * Public wrapper over the internal countLines extension.
   */
  public fun getCountLines(text: String): Int = text.countLines
}
