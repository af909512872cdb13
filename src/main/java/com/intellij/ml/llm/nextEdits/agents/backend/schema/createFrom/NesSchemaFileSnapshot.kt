/*
 * Holds one file's excerpt as four text segments around the caret, with context and
 * editable-region bounds as document offsets and as zero-based line numbers. The caret offset is
 * not stored but derived, and toCapture copies the numeric fields plus that derived caret into a
 * NesFileContext.Capture.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.schema.createFrom

import com.intellij.ml.llm.nextEdits.agents.backend.context.NesFileContext
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
data class NesSchemaFileSnapshot(
  val filepath: String,
  val contextStartOffset: Int,
  val editableStartOffset: Int,
  val editableEndOffset: Int,
  val contextEndOffset: Int,
  val originalLineCount: Int,
  val prefix: String,
  val editableRegionPrefix: String,
  val editableRegionSuffix: String,
  val suffix: String,
  val editableRegionStartLineNumber: Int,
  val editableRegionEndLineNumber: Int,
  val contextStartLineNumber: Int,
  val contextEndLineNumber: Int,
) {
  /**
   * Derived, for example editableStartOffset 100 with a 12-character editableRegionPrefix gives
   * 112, so it relies on the editable prefix ending exactly at the caret.
   */
  val caretOffset: Int
    get() = editableStartOffset + editableRegionPrefix.length

  fun toCapture(): NesFileContext.Capture {
    return NesFileContext.Capture(
      originalLineCount = originalLineCount,
      contextStartLineNumber = contextStartLineNumber,
      editableRegionStartLineNumber = editableRegionStartLineNumber,
      editableRegionEndLineNumber = editableRegionEndLineNumber,
      contextEndLineNumber = contextEndLineNumber,
      contextStartOffset = contextStartOffset,
      editableStartOffset = editableStartOffset,
      initialCaretOffset = caretOffset,
      editableEndOffset = editableEndOffset,
      contextEndOffset = contextEndOffset,
    )
  }
}
