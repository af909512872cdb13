package com.intellij.openapi.editor.event

import com.intellij.openapi.editor.Document

/** Stand-in for the host's document change event: [oldFragment] at [offset] of [document] replaced by [newFragment]. */
class DocumentEvent(
  val document: Document,
  val offset: Int,
  val oldFragment: CharSequence,
  val newFragment: CharSequence,
) {
  val oldLength: Int get() = oldFragment.length

  val newLength: Int get() = newFragment.length
}
