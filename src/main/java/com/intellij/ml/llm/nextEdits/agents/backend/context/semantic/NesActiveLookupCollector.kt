/*
 * Turns the active completion popup in the request's editor into at most one lookup context item,
 * listing the selected string first and then up to six item strings. The popup is read inside a
 * read action, and an absent popup yields an empty list.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.context.semantic

import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.ml.llm.nextEdits.agents.backend.context.NesContextItem
import com.intellij.ml.llm.nextEdits.backend.provider.request.BackendNextEditRequest
import com.intellij.openapi.application.readAction

private const val MAX_LOOKUP_ITEMS = 6

/**
 * Exposes the currently visible completion popup (if any) to the model.
 */
internal object NesActiveLookupCollector : NesRelatedFilesCollector {
  override suspend fun collect(request: BackendNextEditRequest, maxItems: Int): List<NesContextItem> {
    if (maxItems == 0) return emptyList()
    val lookupText = readAction {
      val lookup = LookupManager.getActiveLookup(request.editor) ?: return@readAction null
      val selected = lookup.currentItem?.lookupString
      val items = lookup.items.asSequence().take(MAX_LOOKUP_ITEMS).map { it.lookupString }.toList()
      // A popup with no selection and no items contributes nothing rather than an empty chunk.
      if (selected == null && items.isEmpty()) return@readAction null
      buildString {
        selected?.let { appendLine("selected: $it") }
        for (item in items) appendLine(item)
      }.trimEnd().takeIf { it.isNotBlank() }
    } ?: return emptyList()
    return listOf(NesContextItem.LookupChunk(lookupText))
  }
}
