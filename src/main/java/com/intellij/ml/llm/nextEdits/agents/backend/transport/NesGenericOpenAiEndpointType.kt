/*
 * Maps each supported endpoint kind to its URL path and builds request and model-probe URLs from a
 * base URL the user supplies. normalizedBaseUrl cleans that base first, so requestUri and
 * modelsProbeBaseUrl work whether the user typed a bare host or a full endpoint URL. Error
 * messages name the service and show the endpoint as rendered by
 * NesOpenAiDiagnostics.safeEndpoint.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.transport

import org.jetbrains.annotations.ApiStatus
import java.net.URI

@ApiStatus.Internal
enum class NesGenericOpenAiEndpointType(val endpoint: String, private val serviceName: String = "OpenAI-compatible API") {
  COMPLETIONS("completions"),
  CHAT_COMPLETIONS("chat/completions"),
  EDIT_COMPLETIONS("v1/edit/completions"),
  FIM_COMPLETIONS("v1/fim/completions", "Mistral FIM API");

  fun requestUri(baseUrl: String): URI {
    val url = normalizedBaseUrl(baseUrl)
    return URI.create("${url.trimEnd('/')}/${endpoint.trimStart('/')}")
  }

  fun modelsProbeBaseUrl(baseUrl: String): String {
    return when (this) {
      // These endpoint paths already begin with v1, so normalizedBaseUrl strips /v1 from the base
      // and it is added back here for the models probe.
      EDIT_COMPLETIONS, FIM_COMPLETIONS -> "${normalizedBaseUrl(baseUrl).trimEnd('/')}/v1"
      COMPLETIONS, CHAT_COMPLETIONS -> normalizedBaseUrl(baseUrl)
    }
  }

  fun formatHttpError(statusCode: Int, uri: URI): String {
    return "$serviceName returned HTTP $statusCode: ${NesOpenAiDiagnostics.safeEndpoint(uri)}"
  }

  fun formatRequestError(uri: URI, throwable: Throwable): String = buildString {
    append("$serviceName request failed: ${NesOpenAiDiagnostics.safeEndpoint(uri)}")
    append("\n")
    // Only the exception's class name is appended, not its message.
    append(throwable::class.simpleName ?: "Unknown error")
  }

  fun normalizedBaseUrl(baseUrl: String): String {
    val normalized = NesGenericOpenAiHttp.normalizeBaseUrl(baseUrl.trim().trimEnd('/'))
    return when (this) {
      EDIT_COMPLETIONS -> normalized
        .removeSuffix("/v1/edit/completions")
        .removeSuffix("/edit/completions")
        .removeSuffix("/v1")
      FIM_COMPLETIONS -> normalized
        .removeSuffix("/v1/fim/completions")
        .removeSuffix("/fim/completions")
        .removeSuffix("/v1")
      COMPLETIONS, CHAT_COMPLETIONS -> normalized
    }
  }
}
