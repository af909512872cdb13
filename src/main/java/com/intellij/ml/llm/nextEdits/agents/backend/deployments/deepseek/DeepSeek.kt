package com.intellij.ml.llm.nextEdits.agents.backend.deployments.deepseek

import org.jetbrains.annotations.ApiStatus

/**
 * Fixed DeepSeek endpoints; completions go to the beta path while the models probe uses the root
 * host.
 */
@ApiStatus.Internal
object DeepSeek {
  private const val COMPLETION_BASE_URL = "https://api.deepseek.com/beta"
  private const val MODELS_BASE_URL = "https://api.deepseek.com"

  fun completionBaseUrl(): String = COMPLETION_BASE_URL

  fun modelsProbeBaseUrl(): String = MODELS_BASE_URL
}
