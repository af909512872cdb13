/*
 * Builds the temporal context for a next-edit request. Coarse file-change history is collected on
 * every call. High-resolution edit history and user actions are read from the project's
 * recent-activity store only when the profile requests them. Each source runs through
 * collectTimed, which pairs its result with the elapsed milliseconds so the debug summary can
 * report "found/requested@ms" per source. All logging goes through debugLog and traceLog, which
 * build their messages only when an application exists.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.schema.createFrom

import com.intellij.ml.llm.nextEdits.agents.backend.context.NesObservedEvents
import com.intellij.ml.llm.nextEdits.agents.backend.context.temporal.collectRecentFileChangeHistory
import com.intellij.ml.llm.nextEdits.agents.backend.context.temporal.transformObservedEditHistory
import com.intellij.ml.llm.nextEdits.backend.diagnostics.BackendNextEditDiagnosticsLogger
import com.intellij.ml.llm.nextEdits.backend.history.NextEditRecentActivityStore
import com.intellij.ml.llm.nextEdits.backend.provider.request.BackendNextEditRequest
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.fileLogger
import org.jetbrains.annotations.ApiStatus

private val LOG = BackendNextEditDiagnosticsLogger(fileLogger())

@ApiStatus.Internal
suspend fun collectTemporalContext(
  request: BackendNextEditRequest,
  temporalProfile: NesTemporalContextProfile,
): NesCollectedTemporalContext {
  val (coarseHistory, coarseHistoryElapsedMs) = collectTimed("coarseHistory") {
    collectRecentFileChangeHistory(request, temporalProfile.coarseHistoryItems)
  }
  val highResolutionHistoryItems = temporalProfile.highResolutionHistoryItems
  val userActionItems = temporalProfile.userActions
  // When neither detailed source is requested, this returns early without looking up the activity
  // store, and the summary reports zeros for both.
  if (highResolutionHistoryItems == 0 && userActionItems == 0) {
    debugLog {
      "Temporal context collected: profile=$temporalProfile, " +
      "coarseHistory=${coarseHistory.size}/${temporalProfile.coarseHistoryItems}@${coarseHistoryElapsedMs}ms, " +
      "highResolutionHistory=0/0@0ms, userActions=0/0@0ms"
    }
    return NesCollectedTemporalContext(
      coarseHistory,
      emptyList(),
      emptyList(),
    )
  }

  // The store is looked up once and shared by both detailed collectors below.
  val recentActivityStore = NextEditRecentActivityStore.getInstance(request.project)
  val (highResolutionHistory, highResolutionHistoryElapsedMs) = collectTimed("highResolutionHistory") {
    if (highResolutionHistoryItems == 0) {
      emptyList()
    }
    else {
      // Edits are reduced to (path, change) pairs, and the requested count is passed on as the
      // item limit for the transformation.
      transformObservedEditHistory(
        request.language,
        recentActivityStore.getHighResolutionChanges(highResolutionHistoryItems)
          .map { edit -> edit.path to edit.change },
        highResolutionHistoryItems,
        NesObservedEvents.UserEditResolution.HIGH_RESOLUTION,
      )
    }
  }
  val (userActions, userActionsElapsedMs) = collectTimed("userActions") {
    if (userActionItems == 0) {
      emptyList()
    }
    else {
      recentActivityStore.getUserActions(userActionItems)
        .map { action ->
          NesObservedEvents.UserAction(
            action.actionKind.name,
            action.lineNumber,
            action.path.value,
            action.timestamp,
            action.sequence,
            action.offset,
          )
        }
    }
  }
  debugLog {
    "Temporal context collected: profile=$temporalProfile, " +
    "coarseHistory=${coarseHistory.size}/${temporalProfile.coarseHistoryItems}@${coarseHistoryElapsedMs}ms, " +
    "highResolutionHistory=${highResolutionHistory.size}/${highResolutionHistoryItems}@${highResolutionHistoryElapsedMs}ms, " +
    "userActions=${userActions.size}/${userActionItems}@${userActionsElapsedMs}ms"
  }
  // The distinct file lists are computed inside the lambda, so this work is skipped when no
  // application exists.
  traceLog {
    val coarseHistoryFiles = coarseHistory.map { it.filepath }.distinct()
    val highResolutionHistoryFiles = highResolutionHistory.map { it.filepath }.distinct()
    val userActionFiles = userActions.map { it.filepath }.distinct()
    "Temporal context state: profile=$temporalProfile, coarseHistoryFiles=$coarseHistoryFiles, " +
    "highResolutionFiles=$highResolutionHistoryFiles, userActionFiles=$userActionFiles"
  }
  return NesCollectedTemporalContext(
    coarseHistory,
    highResolutionHistory,
    userActions,
  )
}

private suspend fun <T> collectTimed(
  name: String,
  startedAtNanos: Long = System.nanoTime(),
  collect: suspend () -> T,
): Pair<T, Long> {
  val result = collect()
  val elapsedMs = elapsedMillis(startedAtNanos)
  traceLog { "Collector completed: name=$name, elapsedMs=$elapsedMs" }
  return result to elapsedMs
}

private fun elapsedMillis(startedAtNanos: Long): Long {
  // Integer division truncates, so 1_999_999 ns yields 1 ms.
  return (System.nanoTime() - startedAtNanos) / 1_000_000
}

// Logging is skipped when no application is available.
private fun debugLog(message: () -> String) {
  // The message lambda is invoked only here, so no string is built without an application.
  if (ApplicationManager.getApplication() != null) {
    LOG.debug(message())
  }
}

private fun traceLog(message: () -> String) {
  if (ApplicationManager.getApplication() != null) {
    LOG.trace(message())
  }
}
