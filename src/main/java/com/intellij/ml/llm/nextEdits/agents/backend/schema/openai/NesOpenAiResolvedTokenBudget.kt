/*
 * Carries what the token budget policy resolves: context bound, prompt size and output cap.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.schema.openai

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
data class NesOpenAiResolvedTokenBudget(
  val modelContextUpperBoundTokens: Int,
  val promptTokens: Int,
  val maxOutputTokens: Int,
)
