package com.intellij.ml.llm.nextEdits.agents.backend.deployments.deepseek

import com.intellij.openapi.util.registry.Registry
import org.jetbrains.annotations.ApiStatus

/**
 * DeepSeek endpoints; completions go to the beta path while the models probe uses the root host.
 * The registry key llm.nextEdit.deepseek.url overrides the fixed host, e.g. for a local server.
 */
@ApiStatus.Internal
object DeepSeek {
  private const val MODELS_BASE_URL = "https://api.deepseek.com"

  fun completionBaseUrl(): String = "${modelsProbeBaseUrl()}/beta"

  fun modelsProbeBaseUrl(): String = Registry.stringValue("llm.nextEdit.deepseek.url").ifEmpty { MODELS_BASE_URL }
}
