package com.intellij.openapi.editor.ex

import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.openapi.editor.markup.MarkupModel
import java.util.concurrent.CopyOnWriteArrayList

/** Stand-in for the host's extended markup model; holds the highlight infos shown on its document. */
interface MarkupModelEx : MarkupModel {
  val highlightInfos: List<HighlightInfo>

  /** Shows [info] on the document: it gets a highlighter and joins [highlightInfos]. */
  fun addHighlightInfo(info: HighlightInfo)

  fun removeAllHighlighters()
}

/** Stand-in for the host's range highlighter: the painted part of a [HighlightInfo]. */
interface RangeHighlighterEx

internal class MarkupModelImpl : MarkupModelEx {
  override val highlightInfos: MutableList<HighlightInfo> = CopyOnWriteArrayList()

  override fun addHighlightInfo(info: HighlightInfo) {
    info.highlighter = object : RangeHighlighterEx {}
    highlightInfos += info
  }

  override fun removeAllHighlighters() {
    highlightInfos.clear()
  }
}
