/*
 * Splits a context evidence snapshot into the retrieval, recent-file-chunk and diagnostic groups
 * that a Sweep prompt uses. It logs their sizes and stable ids, then wraps them in
 * SweepCollectedSemanticContext. Token estimation for observed history events is also routed here,
 * by event kind, to SweepPromptTemplate.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.schema.prompts.sweep

import com.intellij.ml.diagnostics.debug
import com.intellij.ml.llm.nextEdits.agents.backend.context.NesContextEvidenceSnapshot
import com.intellij.ml.llm.nextEdits.agents.backend.context.NesObservedEvents
import com.intellij.ml.llm.nextEdits.backend.diagnostics.BackendNextEditDiagnosticsLogger
import com.intellij.ml.llm.nextEdits.backend.diagnostics.NextEditSemanticCollectorKind
import com.intellij.openapi.diagnostic.Logger

/**
 * Top-level functions have no class of their own, so the logger takes its category from the holder
 * object.
 */
private val LOG = BackendNextEditDiagnosticsLogger(Logger.getInstance(SweepPromptFamilySupportLogHolder::class.java))

internal fun buildSweepSemanticContext(
  snapshot: NesContextEvidenceSnapshot,
  profile: SweepPromptProfile,
): SweepCollectedSemanticContext {
  // Evidence from any of these six collectors is merged into one list.
  // SweepCollectedSemanticContext later casts each of these payloads to CodeChunk.
  val retrievalContextEvidence = snapshot.filterByCollector(
    NextEditSemanticCollectorKind.RECENT_LOCATIONS.collectorId,
    NextEditSemanticCollectorKind.DEFINITIONS.collectorId,
    NextEditSemanticCollectorKind.USAGES.collectorId,
    NextEditSemanticCollectorKind.CLIPBOARD.collectorId,
    NextEditSemanticCollectorKind.LOOKUP.collectorId,
    NextEditSemanticCollectorKind.RETRIEVAL.collectorId,
  )
  val fileChunkEvidence = snapshot.filterByCollector(NextEditSemanticCollectorKind.RECENT_FILE_CHUNKS.collectorId)
  val diagnosticEvidence = snapshot.filterByCollector(NextEditSemanticCollectorKind.DIAGNOSTICS.collectorId)
  // Debug output carries only the counts, while the trace entry below also lists each item's
  // stableId.
  LOG.debug {
    "Sweep semantic context collected: preset=${profile.presetId}, retrievalContext=${retrievalContextEvidence.size}, " +
    "recentFileChunks=${fileChunkEvidence.size}, diagnostics=${diagnosticEvidence.size}"
  }
  LOG.trace {
    "Sweep semantic context state: preset=${profile.presetId}, retrieval=${retrievalContextEvidence.map { it.stableId }}, " +
    "recentFileChunks=${fileChunkEvidence.map { it.stableId }}, diagnostics=${diagnosticEvidence.map { it.stableId }}"
  }

  return SweepCollectedSemanticContext(
    retrievalContextEvidence = retrievalContextEvidence,
    fileChunkEvidence = fileChunkEvidence,
    diagnosticEvidence = diagnosticEvidence,
  )
}

/**
 * This when has no else branch, so it compiles only while UserEdited and UserAction are the sole
 * subtypes. A new event type must get a branch here.
 */
internal fun estimateSweepHistoryItemTokens(item: NesObservedEvents): Int = when (item) {
  is NesObservedEvents.UserEdited -> SweepPromptTemplate.estimateHistoryItemTokens(item)
  is NesObservedEvents.UserAction -> SweepPromptTemplate.estimateUserActionTokens(item)
}
