package com.intellij.ml.llm.nextEdits.backend.history

import com.intellij.ml.llm.nextEdits.backend.provider.agent.context.file.NextEditFilePath
import org.jetbrains.annotations.ApiStatus

/**
 * One recorded document edit: [oldFragment] replaced by [newFragment], with the unchanged text
 * around it. [contextStartLine] is the 0-based document line where [contextBefore] starts.
 * [sequence] orders edits and actions across files; null when recorded without one.
 */
@ApiStatus.Internal
data class NextEditFileChange(
  val contextBefore: String,
  val oldFragment: String,
  val newFragment: String,
  val contextAfter: String,
  val contextStartLine: Int,
  val timestamp: Long,
  val sequence: Long?,
)

/** How much edit history to record: coarse changes only, or also every edit and user action. */
@ApiStatus.Internal
enum class NextEditTemporalHistoryProfile { CoarseOnly, CoarsePlusGranular }

/** Something that happened at [offset] in the file at [path] and is worth preparing context for. */
@ApiStatus.Internal
sealed interface SemanticWarmupHint {
  val path: NextEditFilePath
  val offset: Int

  data class CaretMoved(override val path: NextEditFilePath, override val offset: Int) : SemanticWarmupHint

  /**
   * The recorder passes the offset where the inserted text ends.
   */
  data class DocumentChanged(override val path: NextEditFilePath, override val offset: Int) : SemanticWarmupHint

  data class RefactoringChanged(override val path: NextEditFilePath, override val offset: Int) : SemanticWarmupHint
}

/** Keeps the last [capacity] entries added; safe to use from any thread. */
internal class RecentEntries<T>(private val capacity: Int) {
  /**
   * Not thread-safe by itself; every access goes through the synchronized methods.
   */
  private val entries = ArrayDeque<T>()

  @Synchronized
  fun add(entry: T) {
    entries.addLast(entry)
    // Each add removes at most one entry, so size never exceeds capacity; a capacity of 0 keeps
    // nothing.
    if (entries.size > capacity) entries.removeFirst()
  }

  /** Up to [limit] newest entries, oldest first. */
  @Synchronized
  fun takeLast(limit: Int): List<T> = entries.takeLast(limit)
}
