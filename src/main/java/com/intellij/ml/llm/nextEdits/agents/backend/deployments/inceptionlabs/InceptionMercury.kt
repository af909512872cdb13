package com.intellij.ml.llm.nextEdits.agents.backend.deployments.inceptionlabs

import com.intellij.ml.llm.nextEdits.agents.backend.settings.MercuryMode
import com.intellij.ml.llm.nextEdits.agents.backend.transport.NesGenericOpenAiEndpointType
import com.intellij.openapi.util.registry.Registry
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
object InceptionMercury {
  private const val BASE_URL: String = "https://api.inceptionlabs.ai"

  /** The registry key llm.nextEdit.mercury.url overrides the fixed address, e.g. for a local server. */
  fun requestBaseUrl(): String = Registry.stringValue("llm.nextEdit.mercury.url").ifEmpty { BASE_URL }

  /**
   * Exhaustive over MercuryMode, so a new mode fails to compile until it is mapped here.
   */
  fun endpointType(mode: MercuryMode): NesGenericOpenAiEndpointType {
    return when (mode) {
      MercuryMode.EDIT -> NesGenericOpenAiEndpointType.EDIT_COMPLETIONS
      MercuryMode.FIM -> NesGenericOpenAiEndpointType.FIM_COMPLETIONS
    }
  }

  /**
   * The probe URL follows the mode's endpoint type and is built from the same base as
   * requests.
   */
  fun modelsProbeBaseUrl(mode: MercuryMode): String {
    return endpointType(mode).modelsProbeBaseUrl(requestBaseUrl())
  }
}
