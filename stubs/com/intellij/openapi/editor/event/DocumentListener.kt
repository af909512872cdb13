package com.intellij.openapi.editor.event

/** Stand-in for the host's document change listener: told before and after each change. */
interface DocumentListener {
  /** The document still has its old text. */
  fun beforeDocumentChange(event: DocumentEvent) {}

  /** The document already has its new text. */
  fun documentChanged(event: DocumentEvent) {}
}
