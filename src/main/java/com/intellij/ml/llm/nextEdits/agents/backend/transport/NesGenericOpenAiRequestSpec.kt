package com.intellij.ml.llm.nextEdits.agents.backend.transport

import org.jetbrains.annotations.ApiStatus

/**
 * Protocol-aware payload description for generic OpenAI-like providers.
 */
@ApiStatus.Internal
data class NesGenericOpenAiRequestSpec(
  val endpointType: NesGenericOpenAiEndpointType,
  val prompt: String,
  val suffix: String? = null,
  val model: String? = null,
  val maxTokens: Int? = null,
  val stopTokens: List<String> = emptyList(),
  val temperature: Double? = 0.0,
  val topP: Double? = null,
)
