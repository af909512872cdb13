/*
 * Gathers error highlights near the caret as diagnostic context items for a next-edit request.
 * Inside one read action it walks the document's error-severity highlights and skips any with no
 * highlighter, a blank description, or a start more than ten lines from the caret line. It keeps
 * the closest few in a bounded heap whose head is the furthest kept item. The kept items are then
 * sorted nearest-first and mapped to DiagnosticResult items that carry the path, line, message,
 * line text and severity name.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.context.semantic

import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerEx
import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.codeInsight.multiverse.EditorContextManager
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.ml.llm.nextEdits.agents.backend.context.NesContextItem
import com.intellij.ml.llm.nextEdits.agents.backend.context.file.lookupPathOrNull
import com.intellij.ml.llm.nextEdits.backend.provider.request.BackendNextEditRequest
import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.ex.MarkupModelEx
import com.intellij.openapi.editor.impl.DocumentMarkupModel
import com.intellij.openapi.util.TextRange
import java.util.PriorityQueue
import kotlin.comparisons.compareBy
import kotlin.comparisons.compareByDescending
import kotlin.comparisons.thenBy
import kotlin.comparisons.thenByDescending
import kotlin.math.abs
import kotlin.math.min

/**
 * Hard cap on diagnostics returned, whatever maxItems the caller asks for.
 */
private const val MAX_DIAGNOSTIC_COUNT = 10

object NesClosestErrorDiagnosticCollector : NesRelatedFilesCollector {

  private suspend fun collectDiagnosticResult(request: BackendNextEditRequest, count: Int = 1): List<NesContextItem.DiagnosticResult> {
    val filePath = lookupPathOrNull(request) ?: return emptyList()

    return readAction {
      val document = request.editor.document
      // The offset is clamped so that getLineNumber always gets a valid position, even when the
      // caret offset is stale.
      val cursorOffset = request.caretOffset.coerceIn(0, document.textLength)
      val cursorLine = document.getLineNumber(cursorOffset)
      val markupModel = DocumentMarkupModel.forDocument(document, request.project, false) as? MarkupModelEx
                        ?: return@readAction emptyList()
      val editorContext = EditorContextManager.getEditorContext(request.editor, request.project)
      // For example, a count of 25 gives a limit of 10, and a count of 3 gives 3; a negative count
      // ends here with an empty list.
      val limit = min(count, MAX_DIAGNOSTIC_COUNT)
      if (limit <= 0) return@readAction emptyList()

      // The queue head is the furthest kept candidate, so it is the one evicted by a closer one
      val furthestFirst = compareByDescending<DiagnosticCandidate> { it.distance }
        .thenByDescending { it.line }
        .thenByDescending { it.info.startOffset }
      val closest = PriorityQueue(furthestFirst)

      DaemonCodeAnalyzerEx.processHighlights(markupModel, request.project, HighlightSeverity.ERROR, 0, document.textLength, editorContext) { info: HighlightInfo ->
        if (info.highlighter == null) return@processHighlights true
        val line = document.getLineNumber(info.startOffset.coerceIn(0, document.textLength))
        val distance = abs(line - cursorLine)
        if (distance > 10) return@processHighlights true
        if (info.description.isNullOrBlank()) return@processHighlights true
        val candidate = DiagnosticCandidate(info, line, distance)
        if (closest.size < limit) {
          closest.add(candidate)
        }
        else if (furthestFirst.compare(candidate, closest.peek()) > 0) {
          closest.poll()
          closest.add(candidate)
        }
        // Returning true keeps the highlight walk going.
        true
      }

      // The order in which a PriorityQueue is iterated is not sorted, so the kept items are
      // re-sorted by distance, then line, then offset.
      closest.sortedWith(compareBy<DiagnosticCandidate> { it.distance }
                           .thenBy { it.line }
                           .thenBy { it.info.startOffset })
        .asSequence()
        .map(DiagnosticCandidate::info)
        .map { info ->
          val line = document.getLineNumber(info.startOffset.coerceIn(0, document.textLength))
          val lineText = document.getText(TextRange(document.getLineStartOffset(line), document.getLineEndOffset(line)))
          NesContextItem.DiagnosticResult(filePath, line, info.description ?: "", lineText, info.severity.myName)
        }
        .toList()
    }
  }

  override suspend fun collect(request: BackendNextEditRequest, maxItems: Int): List<NesContextItem> {
    // Zero returns before the path lookup and the read action.
    if (maxItems == 0) return emptyList()
    return collectDiagnosticResult(request, maxItems)
  }
}
