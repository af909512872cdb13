package com.intellij.codeInsight.daemon.impl

import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.editor.ex.RangeHighlighterEx

/** Stand-in for the host's highlight info: a diagnostic over `[startOffset, endOffset)` of a document. */
class HighlightInfo(
  val severity: HighlightSeverity,
  val startOffset: Int,
  val endOffset: Int,
  val description: String?,
) {
  /** Set while the info is shown in a markup model. */
  @Volatile
  var highlighter: RangeHighlighterEx? = null
}
