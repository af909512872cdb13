/*
 * Checks NesPromptSchemaSweep.calculateOriginal, which takes a text excerpt, the UserEdited events
 * recorded for a file and that file's path, and rebuilds the excerpt's earlier text by undoing the
 * recorded diffs, or returns null when no event applies. The shared event holds one hunk that
 * turns the fifth line `e` into `E`, stored as git-style hunk text joined by newlines.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.schema.prompts

import com.intellij.ml.llm.nextEdits.agents.backend.context.NesObservedEvents
import com.intellij.ml.llm.nextEdits.agents.backend.schema.prompts.sweep.NesPromptSchemaSweep
import com.intellij.ml.llm.nextEdits.backend.diff.TextDiffUtils
import com.intellij.ml.llm.nextEdits.common.diff.shiftLines
import com.intellij.ml.llm.nextEdits.common.diff.toGitDiffString
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class EditHistoryReversalTest {
  /**
   * Five lines; only the last one differs in after.
   */
  private val before = "a\nb\nc\nd\ne"
  private val after = "a\nb\nc\nd\nE"
  /**
   * TextDiffUtils builds the hunks, and each is rendered as text before they are joined.
   */
  private val edit = NesObservedEvents.UserEdited("f.kt", TextDiffUtils.diff(before, after).hunks.joinToString("\n", transform = ::toGitDiffString))

  @Test
  fun `Sweep undoes recorded edits to rebuild the original, up to the excerpt's last line`() {
    // Undoing the single hunk on the whole current text gives back before.
    assertEquals(before, NesPromptSchemaSweep.calculateOriginal(after, listOf(edit), "f.kt"))
    // The excerpt holding the file's last four lines (the hunk with its context) starts at 0-based line 1.
    assertEquals("b\nc\nd\ne", NesPromptSchemaSweep.calculateOriginal("b\nc\nd\nE", listOf(edit), "f.kt", lineNumberStart = 1))
  }

  @Test
  fun `a changed line starting with two dashes or pluses is undone, not skipped as a file header`() {
    // In unified form, removing `--i` is written `---i` and adding `++i` is written `+++i`, the
    // same starts as file header lines; both must still be undone.
    val edited = NesObservedEvents.UserEdited("f.kt", TextDiffUtils.diff("a\n--i\nc", "a\n++i\nc").hunks.joinToString("\n", transform = ::toGitDiffString))
    assertEquals("a\n--i\nc", NesPromptSchemaSweep.calculateOriginal("a\n++i\nc", listOf(edited), "f.kt"))
  }

  @Test
  fun `edits outside the excerpt or in other files are left alone`() {
    // shiftLines(10) moves the hunk ten lines down, beyond the five-line text, so nothing is
    // undone and the result is null.
    val elsewhere = edit.copy(unifiedDiff = TextDiffUtils.diff(before, after).shiftLines(10).hunks.joinToString("\n", transform = ::toGitDiffString))
    assertNull(NesPromptSchemaSweep.calculateOriginal(after, listOf(elsewhere), "f.kt"))
    // The event belongs to f.kt, so for g.kt there is nothing to undo.
    assertNull(NesPromptSchemaSweep.calculateOriginal(after, listOf(edit), "g.kt"))
  }
}
