package com.intellij.ml.llm.nextEdits.backend.provider.suggestion

import com.intellij.ml.llm.nextEdits.backend.diff.TextDiffUtils
import com.intellij.ml.llm.nextEdits.common.diff.NextEditDiffMode
import com.intellij.ml.llm.nextEdits.common.diff.shiftLines
import com.intellij.ml.llm.nextEdits.common.provider.NextEditProposal
import com.intellij.ml.llm.nextEdits.common.provider.NextEditRewriteSuggestionOrigin
import com.intellij.ml.llm.nextEdits.common.provider.NextEditSuggestionPriority
import com.intellij.ml.llm.nextEdits.common.provider.SuggestionId
import com.intellij.ml.llm.nextEdits.common.provider.SuggestionKind
import org.jetbrains.annotations.ApiStatus

/**
 * A rewrite of [before], which starts at the 0-based document line [startLine] of [filepath], into
 * [after]; null when the two are equal. The hunks are moved to document lines. [reserved5] and
 * [reserved8] are unused; callers pass null.
 */
@ApiStatus.Internal
fun NextEditProposal.Rewrite.Companion.fromBeforeAfter(
  before: String,
  after: String,
  startLine: Int,
  diffMode: NextEditDiffMode,
  reserved5: Any? = null,
  filepath: String,
  priority: NextEditSuggestionPriority,
  reserved8: Any? = null,
  origin: NextEditRewriteSuggestionOrigin,
  kind: SuggestionKind,
  id: SuggestionId,
): NextEditProposal? {
  // Equal texts are the only ones that diff to no hunks, so no proposal carries an empty diff.
  if (before == after) return null
  val diff = when (diffMode) {
    // The when is exhaustive with no else, so a new diff mode fails to compile until it is handled
    // here.
    NextEditDiffMode.SPLIT_BY_NEW_LINE -> TextDiffUtils.diff(before, after)
  }
  // diff numbers its lines from 1 within before; shiftLines moves them by startLine.
  return NextEditProposal.Rewrite(id, filepath, startLine, before, after, diff.shiftLines(startLine), priority, origin, kind)
}
