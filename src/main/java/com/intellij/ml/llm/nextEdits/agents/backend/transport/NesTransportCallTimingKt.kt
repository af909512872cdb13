/*
 * Feeds one transport call's timing into a NextEditProviderReporter and builds the network details
 * that such a call carries.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.transport

import com.intellij.ml.llm.nextEdits.backend.diagnostics.NextEditNetworkDetails
import com.intellij.ml.llm.nextEdits.backend.diagnostics.NextEditProviderReporter
import java.net.URI
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
fun NextEditProviderReporter.reportTransportCall(timing: NesTransportCallTiming) {
  // Round-trip time is added, while TTFB and stop reason are set only when present. A null, empty
  // or blank stop reason is skipped.
  addTransportRoundTripTime(timing.roundTrip)
  timing.ttfb?.let { setTransportTtfbTime(it) }
  if (!timing.stopReason.isNullOrBlank()) {
    setModelStopReason(timing.stopReason)
  }
  // Whole-millisecond conversion truncates, so 1.9 ms reports as 1.
  onModelCallFinished(
    roundTripMillis = timing.roundTrip.inWholeMilliseconds,
    ttfbMillis = timing.ttfb?.inWholeMilliseconds,
    networkDetails = timing.networkDetails,
  )
}

@ApiStatus.Internal
fun URI.toNextEditNetworkDetails(
  responseHeaders: Map<String, List<String>> = emptyMap(),
): NextEditNetworkDetails {
  // The host falls back to "<unknown>" for a URI without one, and an empty raw path becomes "/".
  // rawPath keeps percent-encoding.
  return NextEditNetworkDetails(
    host = host ?: "<unknown>",
    path = rawPath?.takeIf { it.isNotEmpty() } ?: "/",
    responseHeaders = NesOpenAiDiagnostics.safeResponseHeaders(responseHeaders),
  )
}
