package com.intellij.ml.llm.nextEdits.agents.backend.context.semantic

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.ex.IdeDocumentHistory
import com.intellij.openapi.fileEditor.impl.IdeDocumentHistoryImpl
import com.intellij.openapi.util.TextRange

private const val MAX_RECENT_LOCATIONS_HARD_LIMIT = 12
private const val CHUNK_SIZE_LINES = 200
private const val STRIDE = 100
private const val MAX_RECENT_FILE_CHUNKS = 5

/**
 * Places come forward first, then back, then changed; duplicates across lists are not removed.
 */
internal fun IdeDocumentHistory.allPlaces(): Sequence<IdeDocumentHistoryImpl.PlaceInfo> = sequence {
    yieldAll(forwardPlaces)
    yieldAll(backPlaces)
    yieldAll(changePlaces)
}

/**
 * Returns the lines from nLines above to nLines below the offset's line, clamped to the document;
 * e.g. caret on line 5 with nLines 3 covers lines 2..8. Empty documents yield an empty range.
 */
internal fun Document.getChunkRange(offset: Int, nLines: Int): TextRange {
    if (lineCount == 0) {
        return TextRange.EMPTY_RANGE
    }
    // Offset equal to textLength is valid for getLineNumber, so it maps to the last line.
    val safeOffset = offset.coerceIn(0, textLength)
    val safeLines = nLines.coerceAtLeast(0)
    val caretLine = getLineNumber(safeOffset)
    val startLine = (caretLine - safeLines).coerceAtLeast(0)
    val endLine = (caretLine + safeLines).coerceAtMost(lineCount - 1)
    return TextRange(
        getLineStartOffset(startLine),
        getLineEndOffset(endLine),
    )
}
