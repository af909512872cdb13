/*
 * Extracts completion text from an OpenAI-style JSON response, reading only the first element of
 * "choices" and ignoring the rest. String input is parsed to JSON first and then handed to the
 * JsonObject overload. The endpoint type picks where the text lives: "text" for completions,
 * "message.content" for chat and edit, and FIM tries "message.content" before falling back to
 * "text". The detailed methods return a ParseResult holding either the content or a FailureReason,
 * and the parse overloads turn any failure into null.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.transport

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
object NesGenericOpenAiResponseParser {
  fun parse(responseBody: String, endpointType: NesGenericOpenAiEndpointType): String? {
    return when (val result = parseDetailed(responseBody, endpointType)) {
      is ParseResult.Success -> result.content
      is ParseResult.Failure -> null
    }
  }

  fun parse(responseBody: JsonObject, endpointType: NesGenericOpenAiEndpointType): String? {
    return when (val result = parseDetailed(responseBody, endpointType)) {
      is ParseResult.Success -> result.content
      is ParseResult.Failure -> null
    }
  }

  fun parseDetailed(responseBody: String, endpointType: NesGenericOpenAiEndpointType): ParseResult {
    // A syntax error surfaces as IllegalArgumentException, because kotlinx SerializationException
    // extends it.
    val bodyJson = try {
      Json.parseToJsonElement(responseBody)
    }
    catch (_: IllegalArgumentException) {
      return ParseResult.Failure(FailureReason.MALFORMED_JSON)
    }

    // Valid JSON that is not an object, such as a top-level array or string, is still rejected
    // here.
    if (bodyJson !is JsonObject) return ParseResult.Failure(FailureReason.INVALID_RESPONSE_SHAPE)

    return parseDetailed(bodyJson, endpointType)
  }

  fun parseDetailed(responseBody: JsonObject, endpointType: NesGenericOpenAiEndpointType): ParseResult {
    // A missing or non-array "choices" gives MISSING_COMPLETION_FIELDS, while an empty array gives
    // EMPTY_COMPLETION on the next line.
    val choices = (responseBody["choices"] as? JsonArray) ?: return ParseResult.Failure(FailureReason.MISSING_COMPLETION_FIELDS)
    val firstChoice = choices.firstOrNull() ?: return ParseResult.Failure(FailureReason.EMPTY_COMPLETION)

    return when (endpointType) {
      NesGenericOpenAiEndpointType.COMPLETIONS -> parseCompletionResponseBody(firstChoice)
      NesGenericOpenAiEndpointType.CHAT_COMPLETIONS -> parseChatCompletionResponseBody(firstChoice)
      // Edit responses share the chat shape, so both read message.content.
      NesGenericOpenAiEndpointType.EDIT_COMPLETIONS -> parseChatCompletionResponseBody(firstChoice)
      NesGenericOpenAiEndpointType.FIM_COMPLETIONS -> parseFimCompletionResponseBody(firstChoice)
    }
  }

  sealed interface ParseResult {
    data class Success(val content: String) : ParseResult
    data class Failure(val reason: FailureReason) : ParseResult
  }

  /**
   * Each reason carries a fixed hyphenated logValue string.
   */
  enum class FailureReason(val logValue: String) {
    MALFORMED_JSON("malformed-json"),
    INVALID_RESPONSE_SHAPE("invalid-response-shape"),
    MISSING_COMPLETION_FIELDS("missing-completion-fields"),
    EMPTY_COMPLETION("empty-completion"),
  }

  private fun parseCompletionResponseBody(json: JsonElement): ParseResult {
    val obj = json as? JsonObject ?: return ParseResult.Failure(FailureReason.INVALID_RESPONSE_SHAPE)
    return parseContent(obj["text"])
  }

  private fun parseChatCompletionResponseBody(json: JsonElement): ParseResult {
    val obj = json as? JsonObject ?: return ParseResult.Failure(FailureReason.INVALID_RESPONSE_SHAPE)
    val message = obj["message"] as? JsonObject ?: return ParseResult.Failure(FailureReason.MISSING_COMPLETION_FIELDS)
    return parseContent(message["content"])
  }

  /**
   * For example, {"text":"x"} fails the chat path because it has no message, then succeeds here.
   * On a double failure the reason comes from the completion path, so the chat reason is lost.
   */
  private fun parseFimCompletionResponseBody(json: JsonElement): ParseResult {
    return when (val result = parseChatCompletionResponseBody(json)) {
      is ParseResult.Success -> result
      is ParseResult.Failure -> parseCompletionResponseBody(json)
    }
  }

  /**
   * A null argument means the field was absent, and an object or array value fails the same way.
   */
  private fun parseContent(content: JsonElement?): ParseResult {
    // A number also passes as a primitive and yields its digits; a JSON null is an empty
    // completion.
    val contentPrimitive = content as? JsonPrimitive ?: return ParseResult.Failure(FailureReason.MISSING_COMPLETION_FIELDS)
    // An empty string such as {"text":""} becomes EMPTY_COMPLETION, but whitespace like " "
    // passes, since only emptiness is checked.
    return contentPrimitive.contentOrNull?.takeIf { it.isNotEmpty() }?.let { ParseResult.Success(it) }
           ?: ParseResult.Failure(FailureReason.EMPTY_COMPLETION)
  }
}
