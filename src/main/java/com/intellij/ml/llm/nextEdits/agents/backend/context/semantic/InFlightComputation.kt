package com.intellij.ml.llm.nextEdits.agents.backend.context.semantic

import kotlinx.coroutines.Deferred

/**
 * A running semantic snapshot computation together with whether lexical fallback is allowed for it.
 */
internal data class InFlightComputation(
  val allowLexicalFallback: Boolean,
  val deferred: Deferred<PreparedSemanticSnapshot>,
)
