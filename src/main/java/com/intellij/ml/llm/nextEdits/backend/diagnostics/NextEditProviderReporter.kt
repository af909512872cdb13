package com.intellij.ml.llm.nextEdits.backend.diagnostics

import com.intellij.ml.llm.nextEdits.common.settings.NextEditProviderConnectionState
import org.jetbrains.annotations.ApiStatus
import kotlin.time.Duration

/**
 * Receives the events of one next-edit request. Implemented by the host; called from any thread,
 * and several model calls of one request accumulate.
 */
@ApiStatus.Internal
interface NextEditProviderReporter {
  /** Before each model call. */
  fun onModelCalled()

  fun onProviderConnectionSucceeded()

  fun onProviderConnectionFailed(failure: NextEditProviderConnectionFailure)

  /** Adds to the total transport time of the request. */
  fun addTransportRoundTripTime(duration: Duration)

  /** Time to the first byte of the response. */
  fun setTransportTtfbTime(duration: Duration)

  fun setModelStopReason(reason: String)

  /**
   * Called once for each finished model call, so a request with fallback calls reports several
   * times. A null ttfbMillis or networkDetails means that value is not known.
   */
  fun onModelCallFinished(roundTripMillis: Long, ttfbMillis: Long?, networkDetails: NextEditNetworkDetails?)

  /** The raw model text, before any postprocessing. */
  fun onClientResponse(response: String)

  /** Length of the suggestion text left after postprocessing. */
  fun setProcessedResponseSize(size: Int)

  /** Document offsets of the region the model may rewrite. */
  fun setEditableRegion(startOffset: Int, endOffset: Int)

  /** How the semantic context of the prompt was collected: each collector, its items and status. */
  fun setSemanticContextCollectionReport(report: NextEditSemanticContextCollectionReport)
}

/** A failed provider call; [message] is shown to the user. */
@ApiStatus.Internal
data class NextEditProviderConnectionFailure(val state: NextEditProviderConnectionState, val message: String)

/** Where a model call went, and the response headers that are safe to keep. */
@ApiStatus.Internal
data class NextEditNetworkDetails(val host: String, val path: String, val responseHeaders: Map<String, List<String>>)
