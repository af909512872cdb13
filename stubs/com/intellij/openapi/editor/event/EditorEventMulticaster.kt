package com.intellij.openapi.editor.event

import com.intellij.openapi.Disposable

/**
 * Stand-in for the host's editor event multicaster: listeners of every document's changes and of
 * every editor's caret. The stand-in never disposes, so listeners stay for the application's life.
 */
interface EditorEventMulticaster {
  fun addDocumentListener(listener: DocumentListener, parentDisposable: Disposable)

  fun addCaretListener(listener: CaretListener, parentDisposable: Disposable)
}
