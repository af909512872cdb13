/*
 * Talks to an OpenAI-compatible HTTP server for one third-party provider. The settings object
 * resolves the base URL and API key through ThirdPartyAIProvidersSettingsManager, and request
 * builds each call's URL and Authorization header from them for the shared HttpClient.
 * testConnection maps the status of GET models to a connection error, or to null on success.
 * streamingCompletion posts a streaming completion, fails before returning on a non-2xx status,
 * and returns a flow that turns server-sent event lines into text pieces.
 */
package com.intellij.ml.llm.core.providers

import com.intellij.ml.llm.core.models.api.AiaLlmStreamData
import com.intellij.ml.llm.core.models.api.AiaLlmStreamText
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.jetbrains.annotations.ApiStatus

/**
 * A provider reached through its OpenAI-compatible API under [settings]' base URL (which includes
 * the API version, e.g. `http://localhost:11434/v1`): completions stream from `POST …/completions`
 * with `"stream": true`, and the connection check lists `GET …/models`. The address is the one
 * stored in [ThirdPartyAIProvidersSettingsManager], else [defaultBaseUrl]; a stored key is sent as a
 * bearer token.
 */
@ApiStatus.Internal
class OpenAiCompatibleThirdPartyAIProvider(
  override val providerId: String,
  override val name: String,
  val defaultBaseUrl: String,
) : ThirdPartyAIProvider {
  override val settings: ThirdPartyAIProviderSettings = object : ThirdPartyAIProviderSettings {
    // A getter, so an address stored after construction applies to the next request.
    override val baseUrl: String
      get() = ThirdPartyAIProvidersSettingsManager.getInstance().getBaseUrl(providerId) ?: defaultBaseUrl

    // Reading the key blocks, so it runs on the IO dispatcher.
    override suspend fun getApiKey(): String =
      withContext(Dispatchers.IO) { ThirdPartyAIProvidersSettingsManager.getInstance().readApiKeyBlocking(providerId) }
  }

  override suspend fun testConnection(): ThirdPartyAIProvider.ConnectionError? {
    val request = request("models").GET().build()
    // The body is discarded because only the status matters; a network failure surfaces as an
    // exception from await, not as a ConnectionError.
    val status = httpClient.sendAsync(request, HttpResponse.BodyHandlers.discarding()).await().statusCode()
    val details = "GET ${request.uri()} failed with HTTP $status"
    // For example, 200 gives null, 401 gives InvalidApiKey, and 404 or 500 give GenericError.
    return when (status) {
      in 200..299 -> null
      401, 403 -> ThirdPartyAIProvider.ConnectionError.InvalidApiKey(details)
      else -> ThirdPartyAIProvider.ConnectionError.GenericError(details)
    }
  }

  /**
   * Sends the request and checks its status before returning, so an unreachable server or a
   * rejected request fails here; the returned flow then reads the server-sent events and emits each
   * text delta.
   */
  override suspend fun streamingCompletion(
    profileId: ThirdPartyLLMProfileId,
    prompt: String,
    suffix: String?,
    stopTokens: List<String>?,
  ): Flow<AiaLlmStreamData> {
    val body = buildJsonObject {
      put("model", profileId.id)
      put("prompt", prompt)
      if (suffix != null) put("suffix", suffix)
      // A null or empty list leaves out the "stop" field entirely.
      if (!stopTokens.isNullOrEmpty()) putJsonArray("stop") { stopTokens.forEach { add(it) } }
      put("stream", true)
    }
    val request = request("completions")
      .header("Content-Type", "application/json")
      .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
      .build()
    // ofLines yields the body as a lazy stream of lines, read only while the flow below is
    // collected.
    val response = httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofLines()).await()
    if (response.statusCode() !in 200..299) {
      // Closes the unread line stream before throwing.
      response.body().close()
      throw IOException("POST ${request.uri()} failed with HTTP ${response.statusCode()}")
    }
    // The flow is cold: no lines are read until it is collected, and flowOn moves those blocking
    // reads to IO.
    return flow {
      response.body().use { lines ->
        for (line in lines.iterator()) {
          // Skips lines that are not data lines, such as blank event separators.
          if (!line.startsWith("data:")) continue
          val data = line.removePrefix("data:").trim()
          // Breaking out of the loop leaves use, which closes the body.
          if (data == "[DONE]") break
          // Safe casts turn a chunk without choices or text into null, and it is skipped; a line
          // that is not JSON makes parseToJsonElement throw.
          val choice = ((Json.parseToJsonElement(data) as? JsonObject)?.get("choices") as? JsonArray)?.firstOrNull() as? JsonObject
          val text = (choice?.get("text") as? JsonPrimitive)?.contentOrNull
          if (!text.isNullOrEmpty()) emit(AiaLlmStreamText(text))
        }
      }
    }.flowOn(Dispatchers.IO)
  }

  private suspend fun request(endpoint: String): HttpRequest.Builder {
    val builder = HttpRequest.newBuilder(URI.create(settings.baseUrl.trimEnd('/') + "/" + endpoint))
    val apiKey = settings.getApiKey()
    // With an empty key, no Authorization header is sent.
    if (apiKey.isNotEmpty()) builder.header("Authorization", "Bearer $apiKey")
    return builder
  }

  private companion object {
    /**
     * One client, shared by every instance, with a 10-second connect timeout.
     */
    val httpClient: HttpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()
  }
}
