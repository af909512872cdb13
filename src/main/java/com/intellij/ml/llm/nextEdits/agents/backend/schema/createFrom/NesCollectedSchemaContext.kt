/*
 * Bundles the inputs gathered for one schema build: the file snapshot, raw temporal history, and
 * semantic evidence with its collection report.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.schema.createFrom

import com.intellij.ml.llm.nextEdits.agents.backend.context.NesContextEvidenceSnapshot
import com.intellij.ml.llm.nextEdits.backend.diagnostics.NextEditSemanticContextCollectionReport
import com.intellij.ml.llm.nextEdits.backend.diagnostics.NextEditSemanticExperimentArtifacts
import kotlinx.coroutines.Deferred
import org.jetbrains.annotations.ApiStatus

/**
 * semanticExperimentArtifacts may still be computing when this is built; it defaults to null, and
 * its awaited result may also be null.
 */
@ApiStatus.Internal
data class NesCollectedSchemaContext(
  val fileSnapshot: NesSchemaFileSnapshot,
  val temporal: NesCollectedTemporalContext,
  val semantic: NesContextEvidenceSnapshot,
  val semanticContextCollectionReport: NextEditSemanticContextCollectionReport,
  val semanticExperimentArtifacts: Deferred<NextEditSemanticExperimentArtifacts?>? = null,
)
