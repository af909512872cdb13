package com.intellij.ml.llm.nextEdits.backend.util

import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDocumentManager
import kotlinx.coroutines.suspendCancellableCoroutine
import org.jetbrains.annotations.ApiStatus
import kotlin.coroutines.resume

/** Cheap token estimate of about four characters per token, rounded up. */
@ApiStatus.Internal
fun estimateTokenCount(text: String): Int = (text.length + 3) / 4

/**
 * Grows [initialRange] (offsets, `last` exclusive) to whole lines, then adds lines alternately
 * above and below while their summed [costOf] stays within the budget that [budgetForSide] gives
 * for the whole-line range. A side stops at the document edge or at the first line that does not
 * fit; the result runs from a line start to a line end.
 */
@ApiStatus.Internal
fun expandRangeWithBudget(
  document: Document,
  initialRange: IntRange,
  budgetForSide: (startOffset: Int, endOffset: Int) -> Int,
  costOf: (lineText: String) -> Int,
): IntRange {
  // The end offset is exclusive, so it may equal textLength; getLineNumber accepts that offset and
  // returns the last line.
  var firstLine = document.getLineNumber(initialRange.first)
  var lastLine = document.getLineNumber(initialRange.last)
  // When the text ends with a line break, this last line is empty, and growing down may still add
  // it.
  val lastDocumentLine = document.getLineNumber(document.textLength)
  // The budget is computed once, for the whole-line range before any growth, and does not change
  // as lines are added.
  val budget = budgetForSide(document.getLineStartOffset(firstLine), document.getLineEndOffset(lastLine))
  var spent = 0

  // A line that does not fit is not charged, so spent only ever counts accepted lines.
  fun fits(line: Int): Boolean {
    // Cost is taken on the line text without its line break.
    val cost = costOf(document.getText(TextRange(document.getLineStartOffset(line), document.getLineEndOffset(line))))
    if (spent + cost > budget) return false
    spent += cost
    return true
  }

  var growUp = true
  var growDown = true
  // Each pass adds at most one line per side, so growth stays balanced. A side that stops is never
  // tried again, even if a later line would fit.
  while (growUp || growDown) {
    if (growUp) {
      growUp = firstLine > 0 && fits(firstLine - 1)
      if (growUp) firstLine--
    }
    if (growDown) {
      growDown = lastLine < lastDocumentLine && fits(lastLine + 1)
      if (growDown) lastLine++
    }
  }
  // getLineEndOffset stops before the line break, so the result never includes the break after the
  // last line.
  return IntRange(document.getLineStartOffset(firstLine), document.getLineEndOffset(lastLine))
}

/** Files that never serve as context: the ones the host ignores by name, plus IDE and package-manager folders. */
@ApiStatus.Internal
object IgnoredUtils {
  /**
   * Names match whole path segments, case-sensitively, so a file anywhere under node_modules or
   * .idea is ignored.
   */
  private val IGNORED_NAMES = setOf(".git", ".hg", ".svn", "CVS", "_svn", "__pycache__", ".DS_Store", "vssver.scc", "vssver2.scc", ".idea", "node_modules")
  /**
   * Extensions are compared without the dot: "a.pyc" matches and "a.PYC" does not. A name without
   * a dot yields "", which never matches.
   */
  private val IGNORED_EXTENSIONS = setOf("pyc", "pyo", "rbc", "yarb")

  /** True when any segment of the file's path is an ignored name, a backup (`~`) or a compiled script. */
  fun isIgnored(file: VirtualFile): Boolean = file.path.split('/').any { name ->
    name in IGNORED_NAMES || name.endsWith('~') || name.substringAfterLast('.', "") in IGNORED_EXTENSIONS
  }
}

/** Suspends until the PSI of every document in [project] is committed. */
@ApiStatus.Internal
suspend fun awaitAllPsiCommitted(project: Project) {
  // If the coroutine is cancelled first, the later resume is ignored, but the callback stays
  // registered.
  suspendCancellableCoroutine { continuation ->
    PsiDocumentManager.getInstance(project).performWhenAllCommitted { continuation.resume(Unit) }
  }
}
