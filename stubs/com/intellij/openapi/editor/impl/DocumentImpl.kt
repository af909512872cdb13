/*
 * Each edit swaps in a new immutable snapshot whose line-start table is rebuilt from the whole
 * text, so a method that reads the volatile field once sees one matching text and line table.
 */
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.util.TextRange
import java.util.concurrent.CopyOnWriteArrayList

/** Stand-in for the host's document implementation, over an in-memory string. */
class DocumentImpl(text: CharSequence) : Document {
  /** The text with the start offset of each line; a final separator adds the start of a trailing empty line. */
  private class Snapshot(val text: String) {
    val lineStarts: IntArray = buildList {
      add(0)
      var i = 0
      while (i < text.length) {
        if (text[i] == '\r' && i + 1 < text.length && text[i + 1] == '\n') i++
        if (text[i] == '\n' || text[i] == '\r') add(i + 1)
        i++
      }
    }.toIntArray()

    val lineCount: Int get() = if (text.isEmpty()) 0 else lineStarts.size

    fun checkLine(line: Int) {
      if (line < 0 || line >= lineCount) throw IndexOutOfBoundsException("Wrong line: $line, lineCount: $lineCount")
    }
  }

  @Volatile
  private var snapshot = Snapshot(text.toString())

  private val listeners = CopyOnWriteArrayList<DocumentListener>()

  override val text: String get() = snapshot.text

  override val charsSequence: CharSequence get() = snapshot.text

  override val textLength: Int get() = snapshot.text.length

  override val lineCount: Int get() = snapshot.lineCount

  override fun getLineNumber(offset: Int): Int {
    val s = snapshot
    if (offset < 0 || offset > s.text.length) throw IndexOutOfBoundsException("Wrong offset: $offset, textLength: ${s.text.length}")
    val index = s.lineStarts.binarySearch(offset)
    return if (index >= 0) index else -index - 2
  }

  override fun getLineStartOffset(line: Int): Int {
    val s = snapshot
    if (line == 0) return 0
    s.checkLine(line)
    return s.lineStarts[line]
  }

  override fun getLineEndOffset(line: Int): Int {
    val s = snapshot
    if (line == 0 && s.text.isEmpty()) return 0
    s.checkLine(line)
    if (line == s.lineStarts.size - 1) return s.text.length
    val next = s.lineStarts[line + 1]
    return if (next >= 2 && s.text[next - 2] == '\r' && s.text[next - 1] == '\n') next - 2 else next - 1
  }

  override fun getText(range: TextRange): String = snapshot.text.substring(range.startOffset, range.endOffset)

  /**
   * This stub makes no write-action or read-only check, unlike the host's document, which allows
   * changes only inside a write action.
   */
  @Synchronized
  override fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence) {
    val event = DocumentEvent(this, startOffset, text.substring(startOffset, endOffset), s.toString())
    val globalListener = EditorFactory.getInstance().documentListener
    listeners.forEach { it.beforeDocumentChange(event) }
    globalListener.beforeDocumentChange(event)
    snapshot = Snapshot(StringBuilder(text).replace(startOffset, endOffset, s.toString()).toString())
    listeners.forEach { it.documentChanged(event) }
    globalListener.documentChanged(event)
  }

  override fun addDocumentListener(listener: DocumentListener) {
    listeners += listener
  }

  override fun toString(): String = "DocumentImpl[$textLength chars, $lineCount lines]"
}
