package com.intellij.ml.llm.nextEdits.agents.backend.context.semantic

/**
 * Descriptor of a semantic-definition hit that refers to its file by path and URL instead of
 * holding a [VirtualFile] reference.
 */
internal data class DefinitionHitDescriptor(
  val filepath: String,
  val fileUrl: String,
  val startLine: Int,
  val endLine: Int,
  val timestamp: Long,
  val filePriority: Int,
) {
  /**
   * Two hits with the same file path and line range share a key, so timestamp and file priority
   * play no part in deduplication.
   */
  fun dedupeKey(): String = "$filepath:$startLine:$endLine"

  /**
   * Estimated size: two units per path character plus a fixed 32, so a 40-character path weighs
   * 112.
   */
  fun weight(): Long = filepath.length * 2L + 32L
}
