/*
 * Groups the backend request with the recent-places source and a related-files collector, which
 * may be null.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.context.semantic

import com.intellij.ml.llm.nextEdits.backend.provider.request.BackendNextEditRequest

internal data class NesContextCollectorEnvironment(
  val request: BackendNextEditRequest,
  val recentPlacesSource: NesRecentPlacesSource,
  val retrievalCollector: NesRelatedFilesCollector?,
)
