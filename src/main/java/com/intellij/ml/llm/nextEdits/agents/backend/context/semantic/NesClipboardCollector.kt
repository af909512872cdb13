/*
 * Offers the system clipboard's text as at most one clipboard context item, dropping it when
 * blank, longer than 64K characters or spanning more than 20 lines.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.context.semantic

import com.intellij.ml.llm.nextEdits.agents.backend.context.NesContextItem
import com.intellij.ml.llm.nextEdits.backend.provider.request.BackendNextEditRequest
import com.intellij.openapi.ide.CopyPasteManager
import java.awt.datatransfer.DataFlavor

private const val MAX_CLIPBOARD_CHARS: Int = 64 * 1024

private const val MAX_CLIPBOARD_LINES: Int = 20

/**
 * Snapshot of the system clipboard as optional model context.
 *
 * Cheap to re-check per request (one `CopyPasteManager.contents` read).
 */
internal object NesClipboardCollector : NesRelatedFilesCollector {
  override suspend fun collect(request: BackendNextEditRequest, maxItems: Int): List<NesContextItem> {
    if (maxItems == 0) return emptyList()
    // Read failures count as no content; the line check counts at most 21 lines, so a 500-line
    // text is rejected without scanning it all, and trimming happens only after every limit
    // passes.
    val text = runCatching { takeClipboardContent() }.getOrNull()
      ?.takeIf { it.isNotBlank() }
      ?.takeIf { it.length <= MAX_CLIPBOARD_CHARS }
      ?.takeIf { text -> text.lineSequence().take(MAX_CLIPBOARD_LINES + 1).count() <= MAX_CLIPBOARD_LINES }
      ?.trim()
      ?: return emptyList()
    return listOf(NesContextItem.ClipboardChunk(text))
  }

  fun takeClipboardContent(): String? {
    val transferable = CopyPasteManager.getInstance().contents ?: return null
    // If the contents lack a string flavor, getTransferData throws, which collect absorbs through
    // runCatching.
    return transferable.getTransferData(DataFlavor.stringFlavor) as? String
  }
}
