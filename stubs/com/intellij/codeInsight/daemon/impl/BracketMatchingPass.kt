package com.intellij.codeInsight.daemon.impl

import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.ex.MarkupModelEx
import com.intellij.openapi.editor.impl.DocumentMarkupModel
import com.intellij.openapi.project.Project
import java.util.Collections
import java.util.WeakHashMap

/**
 * Stand-in for the host's highlighting daemon on open files: its one inspection marks each bracket
 * without a partner as an ERROR in the document's markup model, again after every change.
 */
internal object BracketMatchingPass {
  private const val OPENING = "([{"
  private const val CLOSING = ")]}"

  private val highlighted = Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap<Document, Boolean>()))

  fun highlightWhileOpen(document: Document, project: Project) {
    if (!highlighted.add(document)) return
    highlight(document, project)
    document.addDocumentListener(object : DocumentListener {
      override fun documentChanged(event: DocumentEvent) = highlight(document, project)
    })
  }

  private fun highlight(document: Document, project: Project) {
    val model = DocumentMarkupModel.forDocument(document, project, true) as MarkupModelEx
    model.removeAllHighlighters()
    unmatchedBrackets(document.text).forEach { offset ->
      model.addHighlightInfo(HighlightInfo(HighlightSeverity.ERROR, offset, offset + 1, "Unmatched '${document.text[offset]}'"))
    }
  }

  /**
   * Offsets of the opening brackets left open and of the closing ones that close nothing. A closing
   * bracket closes the innermost open bracket of its kind; the ones opened after that stay unclosed.
   */
  private fun unmatchedBrackets(text: String): List<Int> {
    val open = ArrayDeque<Int>()
    val unmatched = mutableListOf<Int>()
    text.forEachIndexed { offset, c ->
      if (c in OPENING) open.addLast(offset)
      if (c !in CLOSING) return@forEachIndexed
      val partner = open.indexOfLast { OPENING.indexOf(text[it]) == CLOSING.indexOf(c) }
      if (partner < 0) {
        unmatched += offset
        return@forEachIndexed
      }
      while (open.size > partner + 1) unmatched += open.removeLast()
      open.removeLast()
    }
    return (unmatched + open).sorted()
  }
}
