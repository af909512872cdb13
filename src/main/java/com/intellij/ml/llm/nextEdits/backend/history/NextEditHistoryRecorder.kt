package com.intellij.ml.llm.nextEdits.backend.history

import com.intellij.ml.llm.nextEdits.backend.diff.TextDiffUtils.CONTEXT_LINES
import com.intellij.ml.llm.nextEdits.backend.provider.agent.context.file.NextEditFilePath
import com.intellij.ml.llm.nextEdits.backend.settings.NextEditProviderSettings
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.util.TextRange
import java.util.concurrent.atomic.AtomicLong
import org.jetbrains.annotations.ApiStatus

/**
 * Records what the user does in the project's files: every edit goes into the coarse history, and,
 * while the selected provider asks for granular activity, also into the fine-grained history with
 * a user action; caret moves are user actions too. Edits and caret moves are also published as
 * warmup hints.
 */
@ApiStatus.Internal
@Service(Service.Level.PROJECT)
class NextEditHistoryRecorder(private val project: Project) : DocumentListener, CaretListener, Disposable {
  /**
   * One counter serves edits and caret moves, so sequence orders both across the project's files;
   * the first number is 1.
   */
  private val sequence = AtomicLong()

  override fun documentChanged(event: DocumentEvent) {
    // Documents outside project content are dropped before a sequence number is taken.
    val path = projectPathOf(event.document) ?: return
    // The number is taken even while granular tracking is off, so the coarse and granular copies
    // of an edit share it.
    val change = event.toFileChange(System.currentTimeMillis(), sequence.incrementAndGet())
    NextEditRecentFileChangesProvider.getInstance(project).recordChange(path, change)
    if (isGranularActivityTrackingEnabled()) {
      val activityStore = NextEditRecentActivityStore.getInstance(project)
      activityStore.recordChange(NextEditRecentActivityStore.HighResolutionChange(path, change))
      val kind = when {
        event.oldLength == 0 -> NextEditRecentActivityStore.UserActionKind.TEXT_INSERTED
        event.newLength == 0 -> NextEditRecentActivityStore.UserActionKind.TEXT_DELETED
        else -> NextEditRecentActivityStore.UserActionKind.TEXT_REPLACED
      }
      // Reuses the edit's timestamp and sequence, so the action and its change line up.
      activityStore.recordUserAction(userAction(kind, path, event.document, event.offset, change.timestamp, change.sequence))
    }
    // The hint points at the end of the new text; for a deletion that is the edit offset itself.
    NextEditTemporalHistoryPipeline.getInstance(project)
      .publishWarmupHint(SemanticWarmupHint.DocumentChanged(path, event.offset + event.newLength))
  }

  override fun caretPositionChanged(event: CaretEvent) {
    // The multicaster reports carets from the editors of every open project.
    if (event.editor.project != project) return
    val offset = event.caret?.offset ?: return
    val document = event.editor.document
    val path = projectPathOf(document) ?: return
    if (isGranularActivityTrackingEnabled()) {
      // Caret moves take a sequence number only while granular tracking is on.
      NextEditRecentActivityStore.getInstance(project).recordUserAction(
        userAction(NextEditRecentActivityStore.UserActionKind.CARET_MOVED, path, document, offset, System.currentTimeMillis(), sequence.incrementAndGet())
      )
    }
    NextEditTemporalHistoryPipeline.getInstance(project).publishWarmupHint(SemanticWarmupHint.CaretMoved(path, offset))
  }

  /**
   * Nothing to release; the instance is the parent disposable of its own listener registrations.
   */
  override fun dispose() {}

  /** Null for a document that is not one of the project's files. */
  private fun projectPathOf(document: Document): NextEditFilePath? {
    val file = FileDocumentManager.getInstance().getFile(document) ?: return null
    if (!ProjectFileIndex.getInstance(project).isInContent(file)) return null
    return NextEditFilePath.of(file, project)
  }

  private fun isGranularActivityTrackingEnabled(): Boolean =
    service<NextEditProviderSettings>().isGranularActivityTrackingEnabled()

  private fun userAction(
    kind: NextEditRecentActivityStore.UserActionKind,
    path: NextEditFilePath,
    document: Document,
    offset: Int,
    timestamp: Long,
    sequence: Long?,
  ) = NextEditRecentActivityStore.UserAction(kind, path, document.getLineNumber(offset), offset, timestamp, sequence)

  companion object {
    fun getInstance(project: Project): NextEditHistoryRecorder = project.service()
  }
}

/**
 * The edit, with up to [CONTEXT_LINES] whole lines of the text around it, as many as a diff shows;
 * read after the change, so the new fragment is in the document.
 */
private fun DocumentEvent.toFileChange(timestamp: Long, sequence: Long): NextEditFileChange {
  val newEnd = offset + newLength
  val contextStartLine = (document.getLineNumber(offset) - CONTEXT_LINES).coerceAtLeast(0)
  // The outer coercion keeps the last line at 0 when the document reports no lines.
  val contextEndLine = (document.getLineNumber(newEnd) + CONTEXT_LINES).coerceAtMost((document.lineCount - 1).coerceAtLeast(0))
  return NextEditFileChange(
    contextBefore = document.getText(TextRange(document.getLineStartOffset(contextStartLine), offset)),
    oldFragment = oldFragment.toString(),
    newFragment = newFragment.toString(),
    contextAfter = document.getText(TextRange(newEnd, document.getLineEndOffset(contextEndLine))),
    contextStartLine = contextStartLine,
    timestamp = timestamp,
    sequence = sequence,
  )
}

/** Starts recording the project's edit history when the project opens, as long as the project is open. */
internal class NextEditHistoryStartupActivity : ProjectActivity {
  override suspend fun execute(project: Project) {
    val recorder = NextEditHistoryRecorder.getInstance(project)
    // With the recorder as parent, both listeners are removed when the project service is
    // disposed.
    EditorFactory.getInstance().eventMulticaster.addDocumentListener(recorder, recorder)
    EditorFactory.getInstance().eventMulticaster.addCaretListener(recorder, recorder)
  }
}
