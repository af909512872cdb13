/*
 * Wraps a serializable list of collected context items and derives views from it: every payload,
 * payloads narrowed by type to code chunks or diagnostics, and items kept by collector id; two
 * snapshots merge by concatenation.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.context

import kotlinx.serialization.Serializable
import org.jetbrains.annotations.ApiStatus

@Serializable
@ApiStatus.Internal
data class NesContextEvidenceSnapshot(
    val items: List<NesCollectedContextItem> = emptyList(),
) {
    fun allPayloads(): List<NesContextItem> = items.map(NesCollectedContextItem::payload)

    fun codeChunks(): List<NesContextItem.CodeChunk> = items.mapNotNull { it.payload as? NesContextItem.CodeChunk }

    fun diagnostics(): List<NesContextItem.DiagnosticResult> = items.mapNotNull { it.payload as? NesContextItem.DiagnosticResult }

    /**
     * Passing no ids yields an empty list; repeated ids collapse in the set.
     */
    fun filterByCollector(vararg collectorIds: String): List<NesCollectedContextItem> {
        val allowed = collectorIds.toSet()
        return items.filter { it.collectorId in allowed }
    }

    fun filterPayloadsByCollector(vararg collectorIds: String): List<NesContextItem> {
        return filterByCollector(*collectorIds).map(NesCollectedContextItem::payload)
    }

    /**
     * Keeps order, with this snapshot's items first; duplicate items are kept.
     */
    operator fun plus(other: NesContextEvidenceSnapshot): NesContextEvidenceSnapshot {
        return NesContextEvidenceSnapshot(items + other.items)
    }
}
