package com.intellij.ml.llm.nextEdits.common.provider

import com.intellij.ml.llm.nextEdits.common.diff.TextDiff
import org.jetbrains.annotations.ApiStatus
import java.util.UUID

/** A next-edit suggestion produced by a provider, ready for the host to show. */
@ApiStatus.Internal
sealed interface NextEditProposal {
  /**
   * Rewrite is a data class, so two proposals that make the same edit are still unequal when their
   * ids differ.
   */
  val id: SuggestionId
  /** Project-relative path of the file the proposal edits. */
  val filepath: String
  val priority: NextEditSuggestionPriority
  val kind: SuggestionKind

  /**
   * Replaces [before], which starts at the 0-based document line [startLine], with [after]. [diff]
   * holds the same edit as hunks numbered in 1-based document lines.
   */
  data class Rewrite(
    override val id: SuggestionId,
    override val filepath: String,
    val startLine: Int,
    val before: String,
    val after: String,
    val diff: TextDiff,
    override val priority: NextEditSuggestionPriority,
    val origin: NextEditRewriteSuggestionOrigin,
    override val kind: SuggestionKind,
  ) : NextEditProposal {
    /**
     * This empty companion lets extension functions be declared on Rewrite.Companion and called as
     * Rewrite.name(...).
     */
    companion object
  }
}

/** Where a rewrite came from, e.g. "LLM". */
@ApiStatus.Internal
data class NextEditRewriteSuggestionOrigin(val value: String)

@ApiStatus.Internal
enum class NextEditSuggestionPriority { NORMAL }

@ApiStatus.Internal
enum class SuggestionKind { AI }

/** Unique id of one suggestion; each no-argument instance gets a fresh random id. */
@ApiStatus.Internal
data class SuggestionId(val value: String = UUID.randomUUID().toString())
