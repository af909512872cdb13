/*
 * Holds default request settings for an OpenAI-style call: the completions endpoint unless another
 * type is given, plus a token limit, temperature and stop tokens that stay null unless set.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.schema.openai

import com.intellij.ml.llm.nextEdits.agents.backend.transport.NesGenericOpenAiEndpointType
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
data class NesOpenAiRequestDefaults(
  val endpointType: NesGenericOpenAiEndpointType = NesGenericOpenAiEndpointType.COMPLETIONS,
  val maxTokens: Int? = null,
  val temperature: Double? = null,
  val stopTokens: List<String>? = null,
)
