/*
 * Helpers that narrow a context collection profile and read per-kind collector switches from the
 * IDE Registry. The profile helpers return new profiles and never change the receiver, so they can
 * be chained. For example, a profile can be filtered by an allow-set and then have another
 * profile's collectors subtracted. The two Registry readers give every collector kind a separate
 * serve switch and experiment switch.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.context.semantic

import com.intellij.ml.llm.nextEdits.agents.backend.context.NesContextCollectionProfile
import com.intellij.ml.llm.nextEdits.agents.backend.context.NesContextRequest
import com.intellij.ml.llm.nextEdits.backend.diagnostics.NextEditSemanticCollectorKind
import com.intellij.openapi.util.registry.Registry

/**
 * Only the first request with a matching collector ID counts, so later duplicates are ignored. A
 * collector with no request yields 0 items.
 */
internal fun NesContextCollectionProfile.requestedItems(collectorId: String): Int = requests.firstOrNull { it.collectorId == collectorId }?.maxItems ?: 0

internal fun NesContextCollectionProfile.filterCollectorIds(allowedCollectorIds: Set<String>): NesContextCollectionProfile {
  // An empty allow-set means nothing is allowed, so the result is a default-constructed profile
  // and not a copy holding all requests.
  if (allowedCollectorIds.isEmpty()) {
    return NesContextCollectionProfile()
  }

  return NesContextCollectionProfile(
    requests = requests.filter { request -> request.collectorId in allowedCollectorIds },
  )
}

internal fun NesContextCollectionProfile.subtractOverlaps(other: NesContextCollectionProfile): NesContextCollectionProfile {
  // Overlap is judged by collector ID alone, so a request is dropped even when its item limit
  // differs from the other profile's. The HashSet keeps each membership check constant-time.
  val overlappingIds = other.requests.mapTo(HashSet(), NesContextRequest::collectorId)
  return NesContextCollectionProfile(
    requests = requests.filterNot { it.collectorId in overlappingIds },
  )
}

/**
 * Each kind reads its own ".serve" key, and defaultValue is passed to Registry.is for that key.
 * The when has no else branch, so a new enum kind without a key here fails to compile.
 */
internal fun NextEditSemanticCollectorKind.isServeEnabledInRegistry(defaultValue: Boolean): Boolean = when (this) {
  NextEditSemanticCollectorKind.RECENT_FILE_CHUNKS -> Registry.`is`("llm.nextEdit.context.collector.recent.file.chunks.serve", defaultValue)
  NextEditSemanticCollectorKind.RECENT_LOCATIONS -> Registry.`is`("llm.nextEdit.context.collector.recent.locations.serve", defaultValue)
  NextEditSemanticCollectorKind.DEFINITIONS -> Registry.`is`("llm.nextEdit.context.collector.definitions.serve", defaultValue)
  NextEditSemanticCollectorKind.USAGES -> Registry.`is`("llm.nextEdit.context.collector.usages.serve", defaultValue)
  NextEditSemanticCollectorKind.CLIPBOARD -> Registry.`is`("llm.nextEdit.context.collector.clipboard.serve", defaultValue)
  NextEditSemanticCollectorKind.LOOKUP -> Registry.`is`("llm.nextEdit.context.collector.lookup.serve", defaultValue)
  NextEditSemanticCollectorKind.RETRIEVAL -> Registry.`is`("llm.nextEdit.context.collector.retrieval.serve", defaultValue)
  NextEditSemanticCollectorKind.DIAGNOSTICS -> Registry.`is`("llm.nextEdit.context.collector.diagnostics.serve", defaultValue)
}

/**
 * This mirrors the serve lookup but reads ".experiment" keys, so a kind can be served and
 * experimented on independently.
 */
internal fun NextEditSemanticCollectorKind.isExperimentEnabledInRegistry(defaultValue: Boolean): Boolean = when (this) {
  NextEditSemanticCollectorKind.RECENT_FILE_CHUNKS -> Registry.`is`("llm.nextEdit.context.collector.recent.file.chunks.experiment", defaultValue)
  NextEditSemanticCollectorKind.RECENT_LOCATIONS -> Registry.`is`("llm.nextEdit.context.collector.recent.locations.experiment", defaultValue)
  NextEditSemanticCollectorKind.DEFINITIONS -> Registry.`is`("llm.nextEdit.context.collector.definitions.experiment", defaultValue)
  NextEditSemanticCollectorKind.USAGES -> Registry.`is`("llm.nextEdit.context.collector.usages.experiment", defaultValue)
  NextEditSemanticCollectorKind.CLIPBOARD -> Registry.`is`("llm.nextEdit.context.collector.clipboard.experiment", defaultValue)
  NextEditSemanticCollectorKind.LOOKUP -> Registry.`is`("llm.nextEdit.context.collector.lookup.experiment", defaultValue)
  NextEditSemanticCollectorKind.RETRIEVAL -> Registry.`is`("llm.nextEdit.context.collector.retrieval.experiment", defaultValue)
  NextEditSemanticCollectorKind.DIAGNOSTICS -> Registry.`is`("llm.nextEdit.context.collector.diagnostics.experiment", defaultValue)
}
