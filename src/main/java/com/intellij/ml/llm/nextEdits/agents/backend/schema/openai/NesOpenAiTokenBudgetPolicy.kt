/*
 * Splits a model's context window into a prompt size and an output cap. The context bound is
 * settled first. Output is sized against that bound. The prompt then gets what output leaves,
 * capped by maxPromptTokens.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.schema.openai

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
data class NesOpenAiTokenBudgetPolicy(
  val defaultModelContextUpperBoundTokens: Int,
  val maxPromptTokens: Int,
  val defaultMaxOutputTokens: Int,
  val maxOutputTokensLimit: Int = defaultMaxOutputTokens,
  val maxModelContextUpperBoundTokens: Int? = null,
) {
  fun resolve(
    configuredModelContextUpperBoundTokens: Int?,
    configuredMaxOutputTokens: Int?,
  ): NesOpenAiResolvedTokenBudget {
    val baseModelContextUpperBoundTokens = configuredModelContextUpperBoundTokens ?: defaultModelContextUpperBoundTokens
    // A configured bound wins over the default, then the optional ceiling applies; a configured
    // 500 is still raised to 1152, the minimum.
    val modelContextUpperBoundTokens = (maxModelContextUpperBoundTokens?.let { minOf(baseModelContextUpperBoundTokens, it) }
                                        ?: baseModelContextUpperBoundTokens)
      .coerceAtLeast(MIN_MODEL_CONTEXT_UPPER_BOUND_TOKENS)
    // Holds back the minimum prompt size so output cannot fill the window; a 4096 bound leaves at
    // most 3072 for output.
    val maxAllowedOutputTokens = (modelContextUpperBoundTokens - MIN_PROMPT_TOKENS)
      .coerceAtLeast(MIN_OUTPUT_TOKENS)
    val maxOutputTokens = minOf(configuredMaxOutputTokens ?: defaultMaxOutputTokens, minOf(maxOutputTokensLimit, maxAllowedOutputTokens))
      .coerceIn(MIN_OUTPUT_TOKENS, maxAllowedOutputTokens)
    // With a 4096 bound and 512 output tokens the prompt may use up to 3584. At the 1152 minimum
    // bound this gives 128 output plus a 1024 prompt.
    val maxAllowedPromptTokens = (modelContextUpperBoundTokens - maxOutputTokens)
      .coerceAtLeast(MIN_PROMPT_TOKENS)
    val promptTokens = minOf(maxPromptTokens, maxAllowedPromptTokens)
      .coerceIn(MIN_PROMPT_TOKENS, maxAllowedPromptTokens)

    return NesOpenAiResolvedTokenBudget(
      modelContextUpperBoundTokens = modelContextUpperBoundTokens,
      promptTokens = promptTokens,
      maxOutputTokens = maxOutputTokens,
    )
  }

  companion object {
    const val DEFAULT_MODEL_CONTEXT_UPPER_BOUND_TOKENS = 4096
    const val DEFAULT_MAX_OUTPUT_TOKENS = 512
    const val DEFAULT_MAX_OUTPUT_TOKENS_FIM = 128
    const val MIN_PROMPT_TOKENS = 1024
    const val MIN_OUTPUT_TOKENS = 128
    const val MIN_MODEL_CONTEXT_UPPER_BOUND_TOKENS = MIN_PROMPT_TOKENS + MIN_OUTPUT_TOKENS
  }
}
