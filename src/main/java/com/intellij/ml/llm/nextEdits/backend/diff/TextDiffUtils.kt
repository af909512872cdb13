package com.intellij.ml.llm.nextEdits.backend.diff

import com.intellij.ml.llm.nextEdits.common.diff.Change
import com.intellij.ml.llm.nextEdits.common.diff.Hunk
import com.intellij.ml.llm.nextEdits.common.diff.TextDiff
import org.jetbrains.annotations.ApiStatus

/**
 * Line-based diffing and patching. Texts are split on `\n` only, so a trailing line break gives a
 * last empty line, and hunks are numbered git-style from line 1 of the text.
 */
@ApiStatus.Internal
object TextDiffUtils {
  /** Unchanged lines shown on each side of a change, as git shows. */
  internal const val CONTEXT_LINES = 3

  /**
   * Beyond this many edits the minimal script is not searched for; the differing middle is then
   * reported as deleted and re-added, which keeps memory bounded for wholesale rewrites.
   */
  private const val MAX_EDIT_DISTANCE = 2000

  /** Diffs [before] against [after], with up to three context lines around each change, like git. */
  fun diff(before: String, after: String): TextDiff {
    val script = editScript(before.split('\n'), after.split('\n'))
    val changed = script.indices.filter { script[it].type != Change.Type.Context }
    // Identical texts, two empty ones included, give a diff without hunks.
    if (changed.isEmpty()) return TextDiff(emptyList())

    // Line index in each text before every script entry.
    val sourceIndex = IntArray(script.size + 1)
    // Example: the script Context, Deletion, Addition gives sourceIndex 0,1,2,2 and targetIndex
    // 0,1,1,2.
    val targetIndex = IntArray(script.size + 1)
    script.forEachIndexed { i, change ->
      sourceIndex[i + 1] = sourceIndex[i] + if (change.type == Change.Type.Addition) 0 else 1
      targetIndex[i + 1] = targetIndex[i] + if (change.type == Change.Type.Deletion) 0 else 1
    }

    // Changes whose context windows touch or overlap share one hunk.
    val groups = mutableListOf(changed.first()..changed.first())
    for (index in changed.drop(1)) {
      val last = groups.last()
      // Changes at entries 10 and 17 leave six unchanged entries between them, so their three-line
      // windows meet and they share one hunk; at 18 they would split.
      if (index - last.last - 1 <= 2 * CONTEXT_LINES) groups[groups.lastIndex] = last.first..index else groups += index..index
    }
    return TextDiff(groups.map { group ->
      val from = (group.first - CONTEXT_LINES).coerceAtLeast(0)
      val to = (group.last + CONTEXT_LINES).coerceAtMost(script.lastIndex)
      val sourceLength = sourceIndex[to + 1] - sourceIndex[from]
      val targetLength = targetIndex[to + 1] - targetIndex[from]
      // A side with no lines names the line before the hunk, as git does, so inserting at the top
      // of the text gives start 0.
      Hunk(
        sourceStart = if (sourceLength == 0) sourceIndex[from] else sourceIndex[from] + 1,
        sourceLength = sourceLength,
        targetStart = if (targetLength == 0) targetIndex[from] else targetIndex[from] + 1,
        targetLength = targetLength,
        changes = script.subList(from, to + 1).toList(),
      )
    })
  }

  /**
   * Applies [diff] to [text]; null when a hunk's context and deleted lines are not found at the
   * position its header names, or when hunks are out of order.
   */
  fun tryMerge(text: String, diff: TextDiff): String? {
    val lines = text.split('\n')
    val result = ArrayList<String>(lines.size)
    var next = 0
    for (hunk in diff.hunks) {
      // Inverts the start convention that diff writes for an empty source side.
      val start = if (hunk.sourceLength == 0) hunk.sourceStart else hunk.sourceStart - 1
      // Hunks must come in ascending, non-overlapping order; start may equal lines.size for an
      // insertion after the last line.
      if (start < next || start > lines.size) return null
      result.addAll(lines.subList(next, start))
      var line = start
      for (change in hunk.changes) {
        if (change.type == Change.Type.Addition) {
          result.add(change.content)
          continue
        }
        if (line >= lines.size || lines[line] != change.content) return null
        if (change.type == Change.Type.Context) result.add(change.content)
        line++
      }
      next = line
    }
    result.addAll(lines.subList(next, lines.size))
    return result.joinToString("\n")
  }

  /** Full edit script: common prefix and suffix as context, the middle from a Myers diff. */
  private fun editScript(source: List<String>, target: List<String>): List<Change> {
    var prefix = 0
    while (prefix < source.size && prefix < target.size && source[prefix] == target[prefix]) prefix++
    var suffix = 0
    // Bounded by what the prefix left, so prefix and suffix never claim the same line; "a" against
    // "a\na" gives prefix 1 and suffix 0.
    while (suffix < source.size - prefix && suffix < target.size - prefix &&
           source[source.size - 1 - suffix] == target[target.size - 1 - suffix]) suffix++

    val sourceMiddle = source.subList(prefix, source.size - suffix)
    val targetMiddle = target.subList(prefix, target.size - suffix)
    return buildList {
      source.subList(0, prefix).mapTo(this) { Change(it, Change.Type.Context) }
      addAll(myers(sourceMiddle, targetMiddle)
             ?: sourceMiddle.map { Change(it, Change.Type.Deletion) } + targetMiddle.map { Change(it, Change.Type.Addition) })
      source.subList(source.size - suffix, source.size).mapTo(this) { Change(it, Change.Type.Context) }
    }
  }

  /**
   * Myers' shortest edit script; null when more than [MAX_EDIT_DISTANCE] edits are needed.
   */
  private fun myers(a: List<String>, b: List<String>): List<Change>? {
    val n = a.size
    val m = b.size
    val max = n + m
    // With offset max + 1, the reads at k - 1 and k + 1 stay within 0..2max+2 for every k in
    // -max..max.
    val offset = max + 1
    // v[offset + k] = furthest x reached on diagonal k = x - y.
    val v = IntArray(2 * max + 3)
    // trace[d] holds diagonals -d..d of v as it was before step d.
    val trace = ArrayList<IntArray>()
    search@ for (d in 0..max) {
      if (d > MAX_EDIT_DISTANCE) return null
      trace.add(v.copyOfRange(offset - d, offset + d + 1))
      for (k in -d..d step 2) {
        // Steps down from diagonal k + 1, an addition, or right from k - 1, a deletion, whichever
        // reaches further.
        var x = if (k == -d || (k != d && v[offset + k - 1] < v[offset + k + 1])) v[offset + k + 1] else v[offset + k - 1] + 1
        var y = x - k
        while (x < n && y < m && a[x] == b[y]) {
          x++
          y++
        }
        v[offset + k] = x
        if (x >= n && y >= m) break@search
      }
    }

    val reversed = ArrayList<Change>()
    var x = n
    var y = m
    for (d in trace.indices.reversed()) {
      val previous = trace[d]
      fun at(k: Int) = previous[k + d]
      val k = x - y
      val previousK = if (k == -d || (k != d && at(k - 1) < at(k + 1))) k + 1 else k - 1
      val previousX = if (d == 0) 0 else at(previousK)
      val previousY = previousX - previousK
      while (x > previousX && y > previousY) {
        reversed.add(Change(a[x - 1], Change.Type.Context))
        x--
        y--
      }
      if (d > 0) {
        // A step that kept x went down and took a line of b; otherwise it went right and dropped a
        // line of a.
        if (x == previousX) reversed.add(Change(b[y - 1], Change.Type.Addition)) else reversed.add(Change(a[x - 1], Change.Type.Deletion))
      }
      x = previousX
      y = previousY
    }
    return reversed.asReversed()
  }
}
