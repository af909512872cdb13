/*
 * Carries the routing outcome and exposes token limits taken from the chosen schema.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.settings

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
data class NextEditOpenAiModelRoutingResult(
  val schema: NextEditOpenAiPromptSchema,
  val matchedEntry: NextEditMatchedModelFamily?,
) {
  val modelContextUpperBoundTokens: Int
    get() = schema.defaultModelContextUpperBoundTokens

  /**
   * The budget is resolved with both arguments null on every access, so each getter recomputes it.
   */
  val promptTokens: Int
    get() = schema.resolveTokenBudget(null, null).promptTokens

  val maxOutputTokens: Int
    get() = schema.resolveTokenBudget(null, null).maxOutputTokens
}
