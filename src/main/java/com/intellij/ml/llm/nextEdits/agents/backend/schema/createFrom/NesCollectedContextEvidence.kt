/*
 * Pairs a semantic context evidence snapshot with the report produced while collecting it, so
 * callers receive both as one immutable value.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.schema.createFrom

import com.intellij.ml.llm.nextEdits.agents.backend.context.NesContextEvidenceSnapshot
import com.intellij.ml.llm.nextEdits.backend.diagnostics.NextEditSemanticContextCollectionReport
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
data class NesCollectedContextEvidence(
  val snapshot: NesContextEvidenceSnapshot,
  val report: NextEditSemanticContextCollectionReport,
)
