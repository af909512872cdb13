package com.intellij.ml.llm.nextEdits.common.diff

import org.jetbrains.annotations.ApiStatus

/**
 * One line of a hunk; [content] is the line text without its `+`/`-`/space prefix and without the
 * line break.
 */
@ApiStatus.Internal
class Change(val content: String, val type: Type) {
  /**
   * Context lines count on both sides of a hunk. Additions count only on the target side and
   * deletions only on the source side.
   */
  enum class Type { Addition, Deletion, Context }
}

/**
 * A unified-diff hunk. Lengths count lines on each side, context included, as in git. Starts are
 * 1-based line numbers, except that an empty side names the line after which it sits (0 = before
 * the first line), again as in git.
 */
@ApiStatus.Internal
data class Hunk(
  val sourceStart: Int,
  val sourceLength: Int,
  val targetStart: Int,
  val targetLength: Int,
  val changes: List<Change>,
)

@ApiStatus.Internal
data class TextDiff(val hunks: List<Hunk>)

@ApiStatus.Internal
enum class NextEditDiffMode {
  /** Compares texts line by line. */
  SPLIT_BY_NEW_LINE,
}

/**
 * Moves every hunk by [delta] lines on both sides, e.g. from window lines to file lines; a negative
 * delta rebases file lines onto a region.
 */
@ApiStatus.Internal
fun TextDiff.shiftLines(delta: Int): TextDiff =
  TextDiff(hunks.map { it.copy(sourceStart = it.sourceStart + delta, targetStart = it.targetStart + delta) })

/**
 * Renders [hunk] as a unified-diff hunk without file headers. The header numbers are written
 * verbatim, so parsing the text back gives the same hunk.
 */
@ApiStatus.Internal
fun toGitDiffString(hunk: Hunk): String = buildString {
  // Both lengths are always written, even when they are 1, so the header keeps the ",1" that git
  // may leave out.
  append("@@ -${hunk.sourceStart},${hunk.sourceLength} +${hunk.targetStart},${hunk.targetLength} @@")
  for (change in hunk.changes) {
    // Each change starts on its own line, so no break follows the last one. A hunk with no changes
    // renders as the header alone.
    append('\n')
    append(
      when (change.type) {
        Change.Type.Addition -> '+'
        Change.Type.Deletion -> '-'
        Change.Type.Context -> ' '
      }
    )
    append(change.content)
  }
}
