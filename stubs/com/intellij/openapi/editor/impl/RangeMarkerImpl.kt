package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener

/**
 * Stand-in for the host's range marker implementation: a range of [document] that moves with the
 * text changed before it. A change across the range keeps the part outside the replaced text.
 */
internal class RangeMarkerImpl(document: Document, startOffset: Int, endOffset: Int) : RangeMarker, DocumentListener {
  @Volatile
  override var startOffset: Int = startOffset
    private set

  @Volatile
  override var endOffset: Int = endOffset
    private set

  /**
   * Always valid here; the platform's marker turns invalid when a change removes all of its text.
   */
  override val isValid: Boolean get() = true

  init {
    document.addDocumentListener(this)
  }

  override fun documentChanged(event: DocumentEvent) {
    startOffset = shift(startOffset, event)
    endOffset = shift(endOffset, event).coerceAtLeast(startOffset)
  }

  /** An offset after the changed text moves by the length difference; one inside it goes to the change start. */
  private fun shift(offset: Int, event: DocumentEvent): Int = when {
    offset >= event.offset + event.oldLength -> offset + event.newLength - event.oldLength
    offset > event.offset -> event.offset
    else -> offset
  }
}
