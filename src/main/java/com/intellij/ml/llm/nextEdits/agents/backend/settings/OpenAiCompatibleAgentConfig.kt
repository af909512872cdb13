/*
 * Holds connection settings for an OpenAI-compatible endpoint, where every field except baseUrl
 * may be null.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.settings

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal public data class OpenAiCompatibleAgentConfig(
  val baseUrl: String,
  val timeoutMs: Int?,
  val apiKey: String?,
  val defaultModel: String?,
  val maxOutputTokens: Int?,
)
