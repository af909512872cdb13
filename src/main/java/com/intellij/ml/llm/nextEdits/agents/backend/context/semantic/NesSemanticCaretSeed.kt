/*
 * Holds one caret scan result: the seed key, file path and type, trimmed caret line, caret
 * position and ranked candidates.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.context.semantic

import com.intellij.openapi.fileTypes.FileType

internal data class NesSemanticCaretSeed(
  val key: NesSemanticSeedKey,
  val currentFilePath: String,
  val currentFileType: FileType,
  val currentLineText: String,
  val caretOffset: Int,
  val caretLine: Int,
  val candidates: List<NesSemanticCaretCandidate>,
)
