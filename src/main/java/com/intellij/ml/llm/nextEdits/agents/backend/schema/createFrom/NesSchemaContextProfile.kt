/*
 * Pairs the temporal and semantic context profiles that are resolved for one model name.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.schema.createFrom

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
data class NesSchemaContextProfile(
  val temporal: NesTemporalContextProfile,
  val semantic: NesSemanticContextProfile,
)
