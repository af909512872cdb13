package com.intellij.ml.llm.nextEdits.backend.history

import com.intellij.ml.llm.nextEdits.backend.provider.agent.context.file.NextEditFilePath
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import org.jetbrains.annotations.ApiStatus

/**
 * Each history keeps its own 200 entries, so a run of caret moves never pushes edits out.
 */
private const val MAX_RECORDED_ENTRIES = 200

/** The coarse edit history of a project. Open, so that tests can supply their own history. */
@ApiStatus.Internal
open class NextEditRecentFileChangesProvider {
  /**
   * Paths are stored with the changes, so edits in different files stay in one recording order.
   */
  private val changes = RecentEntries<Pair<NextEditFilePath, NextEditFileChange>>(MAX_RECORDED_ENTRIES)

  /** Up to [maxItems] latest changes, oldest first. */
  open suspend fun getMostRecentChanges(maxItems: Int): List<Pair<NextEditFilePath, NextEditFileChange>> =
    changes.takeLast(maxItems)

  fun recordChange(path: NextEditFilePath, change: NextEditFileChange) {
    changes.add(path to change)
  }

  companion object {
    fun getInstance(project: Project): NextEditRecentFileChangesProvider = project.service()
  }
}

/** The fine-grained history of a project: every single edit and the user's actions. */
@ApiStatus.Internal
class NextEditRecentActivityStore {
  private val changes = RecentEntries<HighResolutionChange>(MAX_RECORDED_ENTRIES)
  private val actions = RecentEntries<UserAction>(MAX_RECORDED_ENTRIES)

  data class HighResolutionChange(val path: NextEditFilePath, val change: NextEditFileChange)

  /** [lineNumber] is the 0-based document line of [offset]. */
  data class UserAction(
    val actionKind: UserActionKind,
    val path: NextEditFilePath,
    val lineNumber: Int?,
    val offset: Int?,
    val timestamp: Long?,
    val sequence: Long?,
  )

  /**
   * The three text kinds follow the old and new lengths of the document event; CARET_MOVED comes
   * from caret events.
   */
  enum class UserActionKind { CARET_MOVED, TEXT_INSERTED, TEXT_DELETED, TEXT_REPLACED }

  /** Up to [limit] latest edits, oldest first. */
  fun getHighResolutionChanges(limit: Int): List<HighResolutionChange> = changes.takeLast(limit)

  /** Up to [limit] latest actions, oldest first. */
  fun getUserActions(limit: Int): List<UserAction> = actions.takeLast(limit)

  fun recordChange(change: HighResolutionChange) {
    changes.add(change)
  }

  fun recordUserAction(action: UserAction) {
    actions.add(action)
  }

  companion object {
    fun getInstance(project: Project): NextEditRecentActivityStore = project.service()
  }
}

/** Publishes the project's warmup hints to whoever prepares context ahead of requests. */
@ApiStatus.Internal
class NextEditTemporalHistoryPipeline {
  /**
   * With no replay, hints published while nobody subscribes are lost. With DROP_OLDEST, tryEmit
   * never suspends and always succeeds, so listeners never wait on slow collectors.
   */
  private val hints = MutableSharedFlow<SemanticWarmupHint>(extraBufferCapacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST)

  /** Hints emitted after subscription; slow collectors lose the oldest ones. */
  val semanticWarmupHints: Flow<SemanticWarmupHint> = hints.asSharedFlow()

  fun publishWarmupHint(hint: SemanticWarmupHint) {
    hints.tryEmit(hint)
  }

  companion object {
    fun getInstance(project: Project): NextEditTemporalHistoryPipeline = project.service()
  }
}
