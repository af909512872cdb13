package com.intellij.ml.llm.nextEdits.agents.backend.transport

import com.intellij.ml.llm.nextEdits.backend.diagnostics.NextEditNetworkDetails
import kotlin.time.Duration
import org.jetbrains.annotations.ApiStatus

/**
 * Per-call timing and network transport metadata used for NES reporting.
 */
@ApiStatus.Internal
data class NesTransportCallTiming(
  val roundTrip: Duration,
  val ttfb: Duration? = null,
  val stopReason: String? = null,
  val networkDetails: NextEditNetworkDetails? = null,
)
