/*
 * Holds the outcome of assembling a prompt schema: a context of the caller's chosen PromptContext
 * subtype, a trajectory snapshot, and optional diagnostics that default to null.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.schema

import com.intellij.ml.llm.nextEdits.agents.backend.context.TrajectorySnapshot
import com.intellij.ml.llm.nextEdits.backend.diagnostics.NextEditSemanticContextCollectionReport
import com.intellij.ml.llm.nextEdits.backend.diagnostics.NextEditSemanticExperimentArtifacts
import kotlinx.coroutines.Deferred
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
data class SchemaAssemblyResult<Context : PromptContext>(
  val context: Context,
  val trajectorySnapshot: TrajectorySnapshot,
  val semanticExperimentArtifacts: Deferred<NextEditSemanticExperimentArtifacts?>? = null,
  val semanticContextCollectionReport: NextEditSemanticContextCollectionReport? = null,
)
