/*
 * Describes one usage hit with its line range and matched line.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.context.semantic

internal data class UsageHitDescriptor(
  val filepath: String,
  val fileUrl: String,
  val startLine: Int,
  val endLine: Int,
  val matchedLine: Int,
  val matchedLineText: String,
  val filePriority: Int,
  val timestamp: Long
) {
  /**
   * Hits with the same path and line range get the same key.
   */
  fun dedupeKey(): String = "$filepath:$startLine:$endLine"

  /**
   * A 20-character line in a 30-character path weighs 48 + 40 + 60 = 148.
   */
  fun weight(): Long = 48L + matchedLineText.length * 2L + filepath.length * 2L
}
