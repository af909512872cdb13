/*
 * Handles a semantic warmup hint. It stops when no warmup profile is active or the profile
 * requests zero items for both definitions and usages. Otherwise it waits out the hint's debounce,
 * waits for committed PSI when the hint asks for it, then warms the service from the hint.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.context.semantic

import com.intellij.ml.llm.nextEdits.backend.diagnostics.NextEditSemanticCollectorKind
import com.intellij.ml.llm.nextEdits.backend.history.SemanticWarmupHint
import com.intellij.ml.llm.nextEdits.backend.util.awaitAllPsiCommitted
import com.intellij.openapi.diagnostic.rethrowControlFlowException
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.delay

internal class NesSemanticWarmupHintHandler(
  private val service: NesNearCaretSemanticContextService,
) {
  suspend operator fun invoke(hint: SemanticWarmupHint) {
    try {
      val warmupProfile = service.resolveActiveSemanticWarmupProfile() ?: return
      if (warmupProfile.requestedItems(NextEditSemanticCollectorKind.DEFINITIONS.collectorId) == 0
          && warmupProfile.requestedItems(NextEditSemanticCollectorKind.USAGES.collectorId) == 0) {
        return
      }
      delay(hint.debounceMs().toDuration(DurationUnit.MILLISECONDS))
      if (hint.requiresCommittedPsi()) {
        awaitAllPsiCommitted(service.project)
      }
      service.warmFromHint(hint)
    } catch (e: Exception) {
      // Cancellation and other control-flow exceptions are rethrown first, so only real failures
      // are logged and swallowed.
      rethrowControlFlowException(e)
      LOG.warn("Error while processing semantic warmup hint", e)
    }
  }
}
