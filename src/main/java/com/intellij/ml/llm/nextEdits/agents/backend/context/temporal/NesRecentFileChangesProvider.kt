/*
 * Turns the edit history kept by a recent-file-changes provider into user-edit events for a
 * next-edit request. Each stored change is diffed into hunks. The hunks are sorted, cut to the
 * last maxHistoryItems in that order and passed through every registered change filter. The result
 * is then converted with toHistory. A zero limit returns an empty list at both public entry
 * points.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.context.temporal

import com.intellij.lang.Language
import com.intellij.ml.diagnostics.debug
import com.intellij.ml.diagnostics.logActionTime
import com.intellij.ml.llm.nextEdits.agents.backend.context.NesObservedEvents
import com.intellij.ml.llm.nextEdits.backend.diagnostics.BackendNextEditDiagnosticsLogger
import com.intellij.ml.llm.nextEdits.backend.diff.TextDiffUtils
import com.intellij.ml.llm.nextEdits.backend.history.NextEditFileChange
import com.intellij.ml.llm.nextEdits.backend.history.NextEditRecentFileChangesProvider
import com.intellij.ml.llm.nextEdits.backend.provider.agent.context.file.NextEditFilePath
import com.intellij.ml.llm.nextEdits.backend.provider.request.BackendNextEditRequest
import com.intellij.ml.llm.nextEdits.common.diff.shiftLines
import com.intellij.openapi.diagnostic.fileLogger
import com.intellij.openapi.progress.checkCanceled
import org.jetbrains.annotations.ApiStatus
import kotlin.time.TimeSource
import com.intellij.ml.llm.nextEdits.backend.provider.agent.context.NextEditFileChange as ContextFileChange

private val LOG = BackendNextEditDiagnosticsLogger(fileLogger())

@ApiStatus.Internal
suspend fun collectRecentFileChangeHistory(
  request: BackendNextEditRequest,
  maxHistoryItems: Int,
  provider: NextEditRecentFileChangesProvider = NextEditRecentFileChangesProvider.getInstance(request.project),
): List<NesObservedEvents.UserEdited> {
  // A zero limit returns before the provider is queried or timed.
  if (maxHistoryItems == 0) {
    return listOf()
  }

  // A monotonic mark keeps the logged retrieval time independent of wall-clock changes.
  val start = TimeSource.Monotonic.markNow()
  val recentFileChanges = provider.getMostRecentChanges(maxHistoryItems)
  val duration = start.elapsedNow()
  LOG.logActionTime("Retrieve files history", duration.inWholeMilliseconds)

  // This path always uses COARSE resolution; callers that need another resolution call
  // transformObservedEditHistory directly.
  return transformObservedEditHistory(
    language = request.language,
    recentChanges = recentFileChanges,
    maxHistoryItems = maxHistoryItems,
    resolution = NesObservedEvents.UserEditResolution.COARSE
  )
}

@ApiStatus.Internal
suspend fun transformObservedEditHistory(
  language: Language,
  recentChanges: List<Pair<NextEditFilePath, NextEditFileChange>>,
  maxHistoryItems: Int,
  resolution: NesObservedEvents.UserEditResolution
): List<NesObservedEvents.UserEdited> {
  if (maxHistoryItems == 0 || recentChanges.isEmpty()) {
    return emptyList()
  }

  return collectSourceSnapshot(language = language, recentChanges = recentChanges, maxHistoryItems = maxHistoryItems)
    .toHistory(limit = maxHistoryItems, resolution = resolution)
}

/**
 * The limit counts hunks rather than provider entries, and it is applied before filtering, so
 * rejected hunks are not replaced. For example, a limit of 2 with hunks of sequence 5, 7 and null
 * sorts to 5, 7, null and keeps 7 and null.
 */
private suspend fun collectSourceSnapshot(
  language: Language,
  recentChanges: List<Pair<NextEditFilePath, NextEditFileChange>>,
  maxHistoryItems: Int
): NesRecentFileChangesSnapshot {
  // Checks for cancellation before the diffing and filtering work begins.
  checkCanceled()

  // changes without a sequence number are ordered last, ties are broken by timestamp
  return NesRecentFileChangesSnapshot(
    changes = recentChanges.flatMap { (filePath, change) ->
      change.toFileChanges(filePath = filePath)
    }.sortedWith(compareBy({ it.sequence ?: Long.MAX_VALUE }, { it.timestamp })).takeLast(maxHistoryItems).runFileChangeFilters(language = language)
  )
}

/**
 * Both texts wrap the old or new fragment in the same surrounding context, so the diff covers only
 * that window. Its hunks are then offset by contextStartLine.
 */
private fun NextEditFileChange.toFileChanges(filePath: NextEditFilePath): List<ContextFileChange> {
  val oldFullText = contextBefore.toString() + oldFragment + contextAfter
  val newFullText = contextBefore.toString() + newFragment + contextAfter

  val contextDiff = TextDiffUtils.diff(oldFullText, newFullText).shiftLines(contextStartLine)

  // Every hunk inherits the change's timestamp and sequence, so the stable sort keeps hunks of one
  // change in diff order.
  return contextDiff.hunks.map { hunk ->
    ContextFileChange(
      filePath,
      hunk,
      timestamp,
      sequence
    )
  }
}

/**
 * A change is dropped at the first filter that rejects it, so only that filter's count grows. The
 * linked map logs filters in the order of their first rejection.
 */
private suspend fun List<ContextFileChange>.runFileChangeFilters(language: Language): List<ContextFileChange> {
  val filters = NextEditFileChangeFilter.all
  val filtered = linkedMapOf<NextEditFileChangeFilter, Int>()

  val out = mapNotNull { fileChange ->
    for (filter in filters) {
      if (!filter.accepts(language, fileChange)) {
        filtered[filter] = filtered.getOrDefault(filter, 0) + 1
        return@mapNotNull null
      }
    }
    fileChange
  }

  for ((filter, filteredNumber) in filtered) {
    if (filteredNumber > 0) {
      LOG.debug { "$filteredNumber file changes were filtered out: ${filter.description}" }
    }
  }

  return out
}
