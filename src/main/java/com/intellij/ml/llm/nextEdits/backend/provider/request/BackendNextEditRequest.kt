package com.intellij.ml.llm.nextEdits.backend.provider.request

import com.intellij.lang.Language
import com.intellij.ml.llm.nextEdits.common.NextEditTriggerReason
import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import org.jetbrains.annotations.ApiStatus

/**
 * One next-edit request, built by the host. [caretOffset] is taken when the request is made and
 * may be stale by the time it is read.
 */
@ApiStatus.Internal
class BackendNextEditRequest(
  val project: Project,
  val editor: Editor,
  val psiFile: PsiFile,
  val caretOffset: Int,
  val triggerReason: NextEditTriggerReason,
  val language: Language,
)

/** Where in its line a request was made. */
@ApiStatus.Internal
data class NextEditRequestPoint(val isMidLine: Boolean)

/** The request point in the current document; mid-line when non-blank text follows the caret on its line. */
@ApiStatus.Internal
suspend fun BackendNextEditRequest.getRequestPoint(): NextEditRequestPoint = readAction {
  val document = editor.document
  /**
   * Clamped because the stale offset may lie past the end of the text after a deletion.
   */
  val offset = caretOffset.coerceIn(0, document.textLength)
  val lineEnd = document.getLineEndOffset(document.getLineNumber(offset))
  /**
   * Trailing whitespace alone does not make a request point mid-line.
   */
  NextEditRequestPoint(document.getText(TextRange(offset, lineEnd)).isNotBlank())
}
