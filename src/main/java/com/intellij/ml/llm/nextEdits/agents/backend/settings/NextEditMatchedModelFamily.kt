/*
 * Pairs a model family's display name with its support status for routing results.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.settings

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
data class NextEditMatchedModelFamily(
  val displayName: String,
  val support: NextEditOpenAiModelRoutingSupport,
)
