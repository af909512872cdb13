/*
 * Pairs a highlight with its line and a distance value, held as plain data.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.context.semantic

import com.intellij.codeInsight.daemon.impl.HighlightInfo

internal data class DiagnosticCandidate(
  val info: HighlightInfo,
  val line: Int,
  val distance: Int,
)
