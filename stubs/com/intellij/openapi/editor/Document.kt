package com.intellij.openapi.editor

import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.util.TextRange

/**
 * Stand-in for the host's document model: editable text split into lines by `"\n"`, `"\r\n"` or
 * `"\r"`. An empty document has 0 lines; text ending with a separator has a trailing empty line.
 * Line numbers and offsets are 0-based; line end offsets exclude the separator. Every change is
 * told to the document's listeners and to the editor event multicaster's document listeners.
 */
interface Document {
  val text: String

  val charsSequence: CharSequence

  val textLength: Int

  val lineCount: Int

  /** The line containing [offset] (`0..textLength`); a separator belongs to the line it ends. */
  fun getLineNumber(offset: Int): Int

  fun getLineStartOffset(line: Int): Int

  fun getLineEndOffset(line: Int): Int

  fun getText(range: TextRange): String

  fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence)

  fun addDocumentListener(listener: DocumentListener)
}
