/*
 * Closed set of outcomes for listing OpenAI models: the model ids on success, or not configured,
 * authentication required, unavailable with a numeric status code, or failed with an error
 * message.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.settings

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
sealed interface NextEditOpenAiModelsResult {
  /**
   * An empty modelIds list still counts as Success.
   */
  data class Success(val modelIds: List<String>) : NextEditOpenAiModelsResult
  data object NotConfigured : NextEditOpenAiModelsResult
  data object AuthRequired : NextEditOpenAiModelsResult
  data class Unavailable(val statusCode: Int) : NextEditOpenAiModelsResult
  data class Failure(val errorMessage: String) : NextEditOpenAiModelsResult
}
