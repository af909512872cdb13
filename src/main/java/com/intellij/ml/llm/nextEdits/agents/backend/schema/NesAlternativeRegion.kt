/*
 * Carries one candidate region: its file, first 0-based line, its text and a caret offset measured
 * from the start of that text.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.schema

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
data class NesAlternativeRegion(
  val filepath: String,
  val lineNumberStart: Int,
  val content: String,
  val caretOffset: Int,
)
