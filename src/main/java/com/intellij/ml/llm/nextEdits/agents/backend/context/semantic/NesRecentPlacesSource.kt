/*
 * Gathers text snippets from places the user recently visited or edited in the IDE, for use as
 * next-edit context. getRecentPlaces reads the project's document history once per instance, drops
 * invalid or ignored entries, sorts them newest first and caches the list.
 * collectRecentLocationChunks takes a window of lines around the recorded caret for each distinct
 * file other than the current one. collectRecentFileChunks instead cuts fixed line blocks aligned
 * to a stride and skips the block holding the request's cursor. Both read documents inside read
 * actions and stop once their item cap is reached.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.context.semantic

import ai.grazie.code.features.common.completion.context.strategy.FullLineRagStrategyConfiguration

import com.intellij.ml.llm.nextEdits.agents.backend.context.NesContextItem.RecentFileChunk
import com.intellij.ml.llm.nextEdits.agents.backend.context.NesContextItem.RecentLocationChunk
import com.intellij.ml.llm.nextEdits.backend.provider.agent.context.file.NextEditFilePath
import com.intellij.ml.llm.nextEdits.backend.provider.request.BackendNextEditRequest
import com.intellij.ml.llm.nextEdits.backend.util.IgnoredUtils
import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.ex.IdeDocumentHistory
import com.intellij.openapi.fileEditor.impl.IdeDocumentHistoryImpl
import com.intellij.openapi.fileEditor.impl.IdeDocumentHistoryImpl.PlaceInfo
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import kotlin.math.min

private const val MAX_RECENT_LOCATIONS_HARD_LIMIT = 12
private const val CHUNK_SIZE_LINES = 200
private const val STRIDE = 100
private const val MAX_RECENT_FILE_CHUNKS = 5

/**
 * Forward, back and change places are concatenated, so one place can appear more than once;
 * getRecentPlaces later reorders them by timestamp.
 */
internal fun IdeDocumentHistory.allPlaces(): Sequence<IdeDocumentHistoryImpl.PlaceInfo> = sequence {
    yieldAll(forwardPlaces)
    yieldAll(backPlaces)
    yieldAll(changePlaces)
}

internal fun Document.getChunkRange(offset: Int, nLines: Int): TextRange {
    if (lineCount == 0) {
        return TextRange.EMPTY_RANGE
    }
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

internal class NesRecentPlacesSource(private val request: BackendNextEditRequest) {
  /**
   * Null until the first getRecentPlaces call; later calls on the same instance reuse this list
   * even if the history has changed since.
   */
  private var recentPlaces: List<PlaceInfo>? = null

  suspend fun collectRecentLocationChunks(
    maxItems: Int,
    configuration: FullLineRagStrategyConfiguration = FullLineRagStrategyConfiguration(),
  ): List<RecentLocationChunk> {
    // The effective cap is the smallest of the three. For example, maxItems 20 and
    // maxChunksToRetrieve 8 give 8. A negative result also yields an empty list, because the size
    // check in the loop stops at once.
    val maxItemsOrDefault = min(maxItems, min(configuration.maxChunksToRetrieve, MAX_RECENT_LOCATIONS_HARD_LIMIT))
    if (maxItemsOrDefault == 0) return emptyList()

    val currentFile = readAction { request.psiFile.virtualFile } ?: return emptyList()

    val recentPlaces = getRecentPlaces()
    return readAction {
      val documentManager = FileDocumentManager.getInstance()
      // The configured chunk size is used as a line count on each side of the caret, not as a
      // character count.
      val chunkSize = configuration.chunkSize.coerceAtLeast(0)

      return@readAction buildList {
        val seenFiles = HashSet<String>()

        for (placeInfo in recentPlaces) {
          if (size >= maxItemsOrDefault) break

          val caret = placeInfo.caretPosition ?: continue
          if (!caret.isValid) continue
          if (!placeInfo.file.isValid) continue
          if (placeInfo.file == currentFile) continue

          val filepath = placeInfo.file.path
          // Because places are sorted newest first, only the most recent place in each file
          // produces a chunk.
          if (!seenFiles.add(filepath)) continue

          val document = documentManager.getDocument(placeInfo.file) ?: continue
          val range = document.getChunkRange(caret.startOffset, chunkSize)
          val chunk = document.charsSequence.subSequence(range.startOffset, range.endOffset)
          if (chunk.isBlank()) continue

          val startLine = document.getLineNumber(range.startOffset)
          // The end line is the line of the range's end offset, so it is the inclusive last line
          // of the chunk.
          val endLine = document.getLineNumber(range.endOffset)
          add(
            RecentLocationChunk(
              filepath = NextEditFilePath.of(placeInfo.file, request.project).value,
              content = chunk.toString(),
              startLine = startLine,
              endLine = endLine
            )
          )
        }
      }
    }
  }

  suspend fun collectRecentFileChunks(maxItems: Int): List<RecentFileChunk> {
    val maxItemsOrDefault = min(maxItems, MAX_RECENT_FILE_CHUNKS)
    if (maxItemsOrDefault == 0) return emptyList()

    val currentCursor = readAction {
      val file = request.psiFile.virtualFile ?: return@readAction null
      val document = request.editor.document
      // The caret offset is clamped into the document so that getLineNumber receives a valid
      // offset.
      val offset = request.caretOffset.coerceIn(0, document.textLength)
      CurrentCursor(file, document.getLineNumber(offset))
    } ?: return emptyList()

    val recentPlaces = getRecentPlaces()
    return readAction {
      val documentManager = FileDocumentManager.getInstance()

      return@readAction buildList {
        val seenKeys = HashSet<String>()

        for (placeInfo in recentPlaces) {
          if (size >= maxItemsOrDefault) break

          val caret = placeInfo.caretPosition ?: continue
          if (!caret.isValid) continue
          if (!placeInfo.file.isValid) continue

          val document = documentManager.getDocument(placeInfo.file) ?: continue
          val caretLine = document.getLineNumber(caret.startOffset)
          // Chunks span 200 lines starting at a 100-line boundary; the one covering the cursor is skipped.
          val chunkStartLine = (caretLine / STRIDE) * STRIDE

          if (placeInfo.file == currentCursor.file && chunkStartLine <= currentCursor.cursorLine && currentCursor.cursorLine < chunkStartLine + CHUNK_SIZE_LINES) {
            continue
          }

          val filepath = NextEditFilePath.of(placeInfo.file, request.project).value
          // Keying on path and block start merges places that fall into the same stride-aligned
          // block into a single chunk.
          val key = "$filepath:$chunkStartLine"
          if (!seenKeys.add(key)) continue

          val chunkEndLine = min(chunkStartLine + CHUNK_SIZE_LINES - 1, document.lineCount - 1)
          val content = document.charsSequence
            .subSequence(
              document.getLineStartOffset(chunkStartLine),
              document.getLineEndOffset(chunkEndLine)
            )
            .toString()

          if (content.isBlank()) continue
          add(RecentFileChunk(filepath = filepath, content = content, startLine = chunkStartLine, endLine = chunkEndLine))
        }
      }
    }
  }

  private suspend fun getRecentPlaces(): List<PlaceInfo> {
    recentPlaces?.let { return it }

    // Keeps only places whose file and caret marker are still valid and whose file is not ignored,
    // ordered newest first by timestamp.
    val places = readAction {
      val history = IdeDocumentHistory.getInstance(request.project)
      return@readAction history.allPlaces()
        .filter { it.file.isValid }
        .filter { it.caretPosition?.isValid ?: false }
        .filter { !IgnoredUtils.isIgnored(it.file) }
        .sortedByDescending { it.timeStamp }
        .toList()
    }
    recentPlaces = places

    return places
  }

  /**
   * Holds the request's file and the zero-based line of its clamped caret offset.
   */
  private data class CurrentCursor(
    val file: VirtualFile,
    val cursorLine: Int
  )
}
