package com.intellij.codeInsight.daemon.impl

import com.intellij.codeInsight.multiverse.CodeInsightContext
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.editor.ex.MarkupModelEx
import com.intellij.openapi.project.Project
import com.intellij.util.Processor

/** Stand-in for the host's highlighting daemon queries. */
object DaemonCodeAnalyzerEx {
  /**
   * Passes each info of [model] that overlaps `[startOffset, endOffset]` and is at least
   * [minSeverity] to [processor]; stops and returns false once the processor does.
   */
  @JvmStatic
  fun processHighlights(
    model: MarkupModelEx,
    project: Project,
    minSeverity: HighlightSeverity?,
    startOffset: Int,
    endOffset: Int,
    context: CodeInsightContext,
    processor: Processor<in HighlightInfo>,
  ): Boolean = model.highlightInfos
    .filter { it.startOffset <= endOffset && it.endOffset >= startOffset && (minSeverity == null || it.severity >= minSeverity) }
    .all { processor.process(it) }
}
