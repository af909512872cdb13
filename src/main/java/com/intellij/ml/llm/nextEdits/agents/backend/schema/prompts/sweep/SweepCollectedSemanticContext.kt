/*
 * Holds the evidence for one Sweep prompt in three lists, and exposes each list's payloads as
 * typed context items.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.schema.prompts.sweep

import com.intellij.ml.llm.nextEdits.agents.backend.context.NesCollectedContextItem
import com.intellij.ml.llm.nextEdits.agents.backend.context.NesContextItem
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
internal data class SweepCollectedSemanticContext(
    val retrievalContextEvidence: List<NesCollectedContextItem>,
    val fileChunkEvidence: List<NesCollectedContextItem>,
    val diagnosticEvidence: List<NesCollectedContextItem>,
) {
    /**
     * Each read recomputes this list. Every payload must be a CodeChunk, or the cast throws
     * ClassCastException.
     */
    val retrievalContext: List<NesContextItem.CodeChunk>
        get() = retrievalContextEvidence.map { it.payload as NesContextItem.CodeChunk }

    val fileChunks: List<NesContextItem.RecentFileChunk>
        get() = fileChunkEvidence.map { it.payload as NesContextItem.RecentFileChunk }

    val diagnostics: List<NesContextItem.DiagnosticResult>
        get() = diagnosticEvidence.map { it.payload as NesContextItem.DiagnosticResult }
}
