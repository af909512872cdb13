package com.intellij.ml.llm.nextEdits.agents.backend.context

import kotlinx.serialization.Serializable
import org.jetbrains.annotations.ApiStatus

/**
 * The current file as a prompt saw it: everything before the caret in the excerpt (prefix) and
 * everything after it (suffix), plus where the excerpt sat in the document.
 */
@ApiStatus.Internal
@Serializable
data class NesFileContext(
  val filepath: String,
  val prefix: String,
  val suffix: String,
  val capture: Capture,
) {
  /**
   * Excerpt geometry only, no text: zero-based line numbers and document offsets.
   */
  @Serializable
  data class Capture(
    val originalLineCount: Int,
    val contextStartLineNumber: Int,
    val editableRegionStartLineNumber: Int,
    val editableRegionEndLineNumber: Int,
    val contextEndLineNumber: Int,
    val contextStartOffset: Int,
    val editableStartOffset: Int,
    val initialCaretOffset: Int,
    val editableEndOffset: Int,
    val contextEndOffset: Int,
  )
}
