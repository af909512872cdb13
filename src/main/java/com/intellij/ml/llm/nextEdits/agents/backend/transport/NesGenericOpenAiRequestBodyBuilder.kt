/*
 * Serializes a NesGenericOpenAiRequestSpec into a JSON request body string, choosing one of four
 * field layouts by the spec's endpoint type. build dispatches over the enum, and each private
 * builder only reads the spec. Nullable spec fields that are null are left out of the JSON rather
 * than written as null.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.transport

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
object NesGenericOpenAiRequestBodyBuilder {
  /**
   * The when has no else branch, so a new endpoint type added to the enum will not compile until a
   * builder is wired in here.
   */
  fun build(requestSpec: NesGenericOpenAiRequestSpec): String {
    return when (requestSpec.endpointType) {
      NesGenericOpenAiEndpointType.COMPLETIONS -> buildCompletionRequestBody(requestSpec)
      NesGenericOpenAiEndpointType.CHAT_COMPLETIONS -> buildChatCompletionRequestBody(requestSpec)
      NesGenericOpenAiEndpointType.EDIT_COMPLETIONS -> buildEditCompletionRequestBody(requestSpec)
      NesGenericOpenAiEndpointType.FIM_COMPLETIONS -> buildFimCompletionRequestBody(requestSpec)
    }
  }

  private fun buildCompletionRequestBody(requestSpec: NesGenericOpenAiRequestSpec): String {
    return buildJsonObject {
      requestSpec.model?.let { put("model", it) }
      put("prompt", requestSpec.prompt)
      requestSpec.suffix?.let { put("suffix", it) }
      // The request explicitly asks for a non-streamed reply.
      put("stream", false)
      requestSpec.maxTokens?.let { put("max_tokens", it) }
      // The spec's temperature defaults to 0.0, so it is written as 0.0 unless a caller passes
      // null.
      requestSpec.temperature?.let { put("temperature", it) }
      requestSpec.topP?.let { put("top_p", it) }
      // An empty stopTokens list omits the stop key entirely; ["END", "STOP"] becomes
      // "stop":["END","STOP"].
      if (requestSpec.stopTokens.isNotEmpty()) {
        putJsonArray("stop") {
          for (stopToken in requestSpec.stopTokens) {
            add(JsonPrimitive(stopToken))
          }
        }
      }
    }.toString()
  }

  private fun buildChatCompletionRequestBody(requestSpec: NesGenericOpenAiRequestSpec): String {
    return buildJsonObject {
      requestSpec.model?.let { put("model", it) }
      // The prompt is sent as one user message, with no system message.
      putJsonArray("messages") {
        addJsonObject {
          put("role", "user")
          put("content", requestSpec.prompt)
        }
      }
      put("stream", false)
      requestSpec.maxTokens?.let { put("max_tokens", it) }
      requestSpec.temperature?.let { put("temperature", it) }
      requestSpec.topP?.let { put("top_p", it) }
      if (requestSpec.stopTokens.isNotEmpty()) {
        putJsonArray("stop") {
          for (stopToken in requestSpec.stopTokens) {
            add(JsonPrimitive(stopToken))
          }
        }
      }
    }.toString()
  }

  /**
   * Only model, the single user message and max_tokens are sent; temperature, top_p, stop and
   * stream are dropped even when set.
   */
  private fun buildEditCompletionRequestBody(requestSpec: NesGenericOpenAiRequestSpec): String {
    return buildJsonObject {
      requestSpec.model?.let { put("model", it) }
      putJsonArray("messages") {
        addJsonObject {
          put("role", "user")
          put("content", requestSpec.prompt)
        }
      }
      requestSpec.maxTokens?.let { put("max_tokens", it) }
    }.toString()
  }

  private fun buildFimCompletionRequestBody(requestSpec: NesGenericOpenAiRequestSpec): String {
    return buildJsonObject {
      requestSpec.model?.let { put("model", it) }
      put("prompt", requestSpec.prompt)
      // Unlike the plain completion body, an empty suffix is dropped too, so "" produces no suffix
      // key.
      requestSpec.suffix?.takeIf(String::isNotEmpty)?.let { put("suffix", it) }
      requestSpec.maxTokens?.let { put("max_tokens", it) }
      requestSpec.temperature?.let { put("temperature", it) }
      requestSpec.topP?.let { put("top_p", it) }
      put("stream", false)
    }.toString()
  }
}
