/*
 * One factory instance passes the document changes it gets through documentListener, and each
 * caret move, to the listeners added on its multicaster; each editor it makes serves as its own
 * caret model and its only caret.
 */
package com.intellij.openapi.editor

import com.intellij.codeInsight.daemon.impl.BracketMatchingPass
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.event.EditorEventMulticaster
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stand-in for the host's editor factory. An editor opened in a project gets its document
 * highlighted, as the host's daemon does for open files.
 */
class EditorFactory private constructor() {
  private val multicaster = Multicaster()

  val eventMulticaster: EditorEventMulticaster get() = multicaster

  /** Passes every document change on to the multicaster's document listeners. */
  internal val documentListener: DocumentListener get() = multicaster

  fun createEditor(document: Document, project: Project?): Editor {
    if (project != null) BracketMatchingPass.highlightWhileOpen(document, project)
    return EditorImpl(document, project)
  }

  private inner class EditorImpl(override val document: Document, override val project: Project?) : Editor, CaretModel, Caret {
    @Volatile
    private var caretOffset = 0

    override val caretModel: CaretModel get() = this

    /** The stand-in caret does not follow edits; it stays within the text. */
    override val offset: Int get() = caretOffset.coerceAtMost(document.textLength)

    override fun moveToOffset(offset: Int) {
      caretOffset = offset.coerceIn(0, document.textLength)
      multicaster.caretPositionChanged(CaretEvent(this, this))
    }
  }

  private class Multicaster : EditorEventMulticaster, DocumentListener, CaretListener {
    private val documentListeners = CopyOnWriteArrayList<DocumentListener>()
    private val caretListeners = CopyOnWriteArrayList<CaretListener>()

    override fun addDocumentListener(listener: DocumentListener, parentDisposable: Disposable) {
      documentListeners += listener
    }

    override fun addCaretListener(listener: CaretListener, parentDisposable: Disposable) {
      caretListeners += listener
    }

    override fun beforeDocumentChange(event: DocumentEvent) = documentListeners.forEach { it.beforeDocumentChange(event) }

    override fun documentChanged(event: DocumentEvent) = documentListeners.forEach { it.documentChanged(event) }

    override fun caretPositionChanged(event: CaretEvent) = caretListeners.forEach { it.caretPositionChanged(event) }
  }

  companion object {
    private val instance = EditorFactory()

    @JvmStatic
    fun getInstance(): EditorFactory = instance
  }
}
