/*
 * Builds a key for the caret position from the file path, caret line, a bucketed column and a hash
 * of the lines from a few lines above the caret down to the caret line. Nearby carets with
 * unchanged surrounding text produce equal keys.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.context.semantic

import com.intellij.openapi.editor.Document
import com.intellij.psi.PsiFile

data class NesSemanticSeedKey(
  val currentFilePath: String,
  val caretLine: Int,
  val caretColumnBucket: Int,
  val windowHash: Int,
) {
  companion object {
    fun compute(
      document: Document,
      psiFile: PsiFile,
      caretOffset: Int,
    ): NesSemanticSeedKey? {
      if (document.lineCount == 0 || psiFile.textLength == 0) return null
      val virtualFile = psiFile.virtualFile ?: return null
      // The caret offset is clamped, so an offset of 500 in a 300-character document becomes 300.
      val normalizedOffset = caretOffset.coerceIn(0, document.textLength)
      val caretLine = document.getLineNumber(normalizedOffset)
      val windowStartLine = maxOf(0, caretLine - CARET_CANDIDATE_PREVIOUS_LINES)
      val caretColumn = normalizedOffset - document.getLineStartOffset(caretLine)
      return NesSemanticSeedKey(
        currentFilePath = virtualFile.path,
        caretLine = caretLine,
        caretColumnBucket = caretColumn / CARET_COLUMN_BUCKET_SIZE,
        windowHash = buildWindowHash(document, windowStartLine, caretLine),
      )
    }
  }
}
