package com.intellij.openapi.fileEditor.ex

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.impl.RangeMarkerImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.impl.IdeDocumentHistoryImpl.PlaceInfo
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stand-in for the host's per-project navigation history: places navigated forward and back, and
 * edit places. Started when the project opens, it follows the project's files in editors: when the
 * caret moves to another line or file, the place it leaves joins [backPlaces] (and [forwardPlaces]
 * is cleared); each edit adds its place to [changePlaces].
 */
class IdeDocumentHistory private constructor(private val project: Project) {
  val forwardPlaces: MutableList<PlaceInfo> = CopyOnWriteArrayList()

  val backPlaces: MutableList<PlaceInfo> = CopyOnWriteArrayList()

  val changePlaces: MutableList<PlaceInfo> = CopyOnWriteArrayList()

  private var currentPlace: PlaceInfo? = null

  private var lastTimeStamp = 0L

  init {
    val listener = object : CaretListener, DocumentListener, Disposable {
      override fun caretPositionChanged(event: CaretEvent) = onCaretMoved(event)
      override fun documentChanged(event: DocumentEvent) = onDocumentChanged(event)
      override fun dispose() {}
    }
    EditorFactory.getInstance().eventMulticaster.addCaretListener(listener, listener)
    EditorFactory.getInstance().eventMulticaster.addDocumentListener(listener, listener)
  }

  @Synchronized
  private fun onCaretMoved(event: CaretEvent) {
    if (event.editor.project != project) return
    val document = event.editor.document
    val place = placeAt(document, event.editor.caretModel.offset) ?: return
    val previous = currentPlace
    if (previous != null && (previous.file != place.file || lineOf(previous) != lineOf(place))) {
      backPlaces += previous
      forwardPlaces.clear()
    }
    currentPlace = place
  }

  @Synchronized
  private fun onDocumentChanged(event: DocumentEvent) {
    placeAt(event.document, event.offset)?.let { changePlaces += it }
  }

  /** A place at [offset] of a project file's document; time stamps grow with every place. */
  private fun placeAt(document: Document, offset: Int): PlaceInfo? {
    val file = FileDocumentManager.getInstance().getFile(document) ?: return null
    if (!ProjectFileIndex.getInstance(project).isInContent(file)) return null
    lastTimeStamp = maxOf(System.currentTimeMillis(), lastTimeStamp + 1)
    return PlaceInfo(file, RangeMarkerImpl(document, offset, offset), lastTimeStamp)
  }

  private fun lineOf(place: PlaceInfo): Int? {
    val document = FileDocumentManager.getInstance().getDocument(place.file) ?: return null
    return place.caretPosition?.let { document.getLineNumber(it.startOffset.coerceAtMost(document.textLength)) }
  }

  companion object {
    private val histories = ConcurrentHashMap<Project, IdeDocumentHistory>()

    @JvmStatic
    fun getInstance(project: Project): IdeDocumentHistory = histories.computeIfAbsent(project) { IdeDocumentHistory(it) }
  }
}
