/*
 * Checks whether an OpenAI-compatible backend configured for next edits is reachable and
 * authorized, and lists the model ids it serves. Both public methods trim the base URL and build
 * one probe: a GET to the models path or, when verify checks the key with a completion, a
 * one-token POST to the completion endpoint. The probe is sent on the IO dispatcher, and its
 * status code is mapped to a result. A bad URI or a failed send becomes an error result with a
 * diagnostic message instead of an exception, except control-flow exceptions, which are rethrown.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.settings

import com.intellij.ml.llm.nextEdits.agents.backend.transport.NesGenericOpenAiEndpointType
import com.intellij.ml.llm.nextEdits.agents.backend.transport.NesGenericOpenAiHttp
import com.intellij.ml.llm.nextEdits.agents.backend.transport.NesGenericOpenAiRequestBodyBuilder
import com.intellij.ml.llm.nextEdits.agents.backend.transport.NesGenericOpenAiRequestSpec
import com.intellij.ml.llm.nextEdits.agents.backend.transport.NesGenericOpenAiResponseParser
import com.intellij.ml.llm.nextEdits.agents.backend.transport.NesOpenAiDiagnostics
import com.intellij.ml.llm.nextEdits.common.settings.NextEditConfiguredProvider
import com.intellij.ml.llm.nextEdits.common.settings.NextEditProviderConnectionState
import com.intellij.ml.llm.nextEdits.common.settings.NextEditProviderConnectionStatus
import com.intellij.openapi.diagnostic.rethrowControlFlowException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.toJavaDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.future.asDeferred
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
object NextEditOpenAiConnectionVerifier {
  /**
   * Appended to the base URL for the GET probe, and stripped again by toSafeBaseUrl when a
   * completion URI is rebuilt for messages.
   */
  private const val MODELS_ENDPOINT = "models"

  /** Timeout applied to every probe request. */
  private val CONNECTION_TIMEOUT = 10_000.milliseconds

  /**
   * Checks run in order: a missing URL gives NOT_CONFIGURED, a bad URI or a failed send gives
   * ERROR, and otherwise the HTTP status picks the state. endpointType must be non-null whenever
   * verifyApiKeyWithCompletion is true.
   */
  suspend fun verify(
    provider: NextEditConfiguredProvider,
    providerId: String,
    displayName: String,
    baseUrl: String?,
    apiKey: String?,
    endpointType: NesGenericOpenAiEndpointType? = null,
    model: String? = null,
    schemaId: String? = null,
    modelsEndpointRequired: Boolean = false,
    verifyApiKeyWithCompletion: Boolean = false,
  ): NextEditProviderConnectionStatus {
    val normalizedBaseUrl = baseUrl?.trim()?.trimEnd('/')
    if (normalizedBaseUrl.isNullOrBlank()) {
      return NextEditProviderConnectionStatus(
        provider = provider,
        providerId = providerId,
        providerName = displayName,
        state = NextEditProviderConnectionState.NOT_CONFIGURED,
      )
    }

    // The URI is built inside runCatching, so a malformed URL, or a missing endpointType in
    // completion mode, becomes an ERROR status rather than an exception.
    val probeUri = runCatching {
      if (verifyApiKeyWithCompletion) {
        requireNotNull(endpointType) {
          "Completion endpoint is required for completion verification"
        }.requestUri(normalizedBaseUrl)
      }
      else {
        URI.create(NesGenericOpenAiHttp.normalizeBaseUrl(normalizedBaseUrl) + "/" + MODELS_ENDPOINT)
      }
    }.getOrElse { throwable ->
      rethrowControlFlowException(throwable)
      // No URI exists yet, so the string overload of formatNetworkError is used.
      return NextEditProviderConnectionStatus(
        provider = provider,
        providerId = providerId,
        providerName = displayName,
        state = NextEditProviderConnectionState.ERROR,
        errorMessage = formatNetworkError(
          url = normalizedBaseUrl,
          throwable = throwable,
          completionEndpoint = endpointType,
          model = model,
          schemaId = schemaId,
          apiKey = apiKey,
        ),
      )
    }

    val response = try {
      val request = if (verifyApiKeyWithCompletion) {
        // requireNotNull cannot fail here, because building probeUri already required endpointType
        // in this mode.
        buildCompletionProbeRequest(probeUri, requireNotNull(endpointType), model, apiKey)
      }
      else {
        buildProbeRequest(probeUri, apiKey)
      }
      sendProbe(request)
    }
    catch (throwable: Throwable) {
      // Timeouts, refused connections and request-building errors all end up here as ERROR states.
      rethrowControlFlowException(throwable)
      return NextEditProviderConnectionStatus(
        provider = provider,
        providerId = providerId,
        providerName = displayName,
        state = NextEditProviderConnectionState.ERROR,
        errorMessage = formatNetworkError(
          uri = probeUri,
          throwable = throwable,
          completionEndpoint = endpointType,
          model = model,
          schemaId = schemaId,
          apiKey = apiKey,
        ),
      )
    }

    val statusCode = response.statusCode()
    // In completion mode a 2xx alone is not enough, because the body must also parse as a
    // completion. A 404 or 405 is treated as READY only when neither flag is set, so a server with
    // no models route still passes the default check.
    val state = when {
      statusCode in 200..299 -> {
        if (verifyApiKeyWithCompletion) {
          val valid = isValidCompletionResponse(response.body(), requireNotNull(endpointType))
          if (valid) NextEditProviderConnectionState.READY else NextEditProviderConnectionState.ERROR
        }
        else {
          NextEditProviderConnectionState.READY
        }
      }
      statusCode == 401 || statusCode == 403 -> NextEditProviderConnectionState.AUTH_REQUIRED
      statusCode == 404 || statusCode == 405 ->
        if (!modelsEndpointRequired && !verifyApiKeyWithCompletion) NextEditProviderConnectionState.READY
        else NextEditProviderConnectionState.ERROR
      else -> NextEditProviderConnectionState.ERROR
    }
    return NextEditProviderConnectionStatus(
      provider = provider,
      providerId = providerId,
      providerName = displayName,
      state = state,
      errorMessage = when {
        // READY, including a tolerated 404 or 405, carries no message. A 2xx that reaches here can
        // only be an unparsable completion.
        state == NextEditProviderConnectionState.READY -> null
        verifyApiKeyWithCompletion && statusCode in 200..299 ->
          formatInvalidCompletionResponse(response, requireNotNull(endpointType), model, schemaId, apiKey)
        else -> formatHttpError(response, endpointType, model, schemaId, apiKey)
      },
    )
  }

  /**
   * Always probes the models path with a GET, whatever the completion settings are. 401 and 403
   * map to AuthRequired, 404 and 405 map to Unavailable with that code, and any other non-2xx
   * status maps to Failure.
   */
  suspend fun fetchModels(baseUrl: String?, apiKey: String?): NextEditOpenAiModelsResult {
    val normalizedBaseUrl = baseUrl?.trim()?.trimEnd('/')
    if (normalizedBaseUrl.isNullOrBlank()) return NextEditOpenAiModelsResult.NotConfigured

    val probeUri = runCatching {
      URI.create(NesGenericOpenAiHttp.normalizeBaseUrl(normalizedBaseUrl) + "/" + MODELS_ENDPOINT)
    }.getOrElse { throwable ->
      rethrowControlFlowException(throwable)
      return NextEditOpenAiModelsResult.Failure(
        errorMessage = formatNetworkError(normalizedBaseUrl, throwable, completionEndpoint = null, model = null, schemaId = null, apiKey = apiKey),
      )
    }

    val response = try {
      sendProbe(buildProbeRequest(probeUri, apiKey))
    }
    catch (throwable: Throwable) {
      rethrowControlFlowException(throwable)
      return NextEditOpenAiModelsResult.Failure(
        errorMessage = formatNetworkError(probeUri, throwable, completionEndpoint = null, model = null, schemaId = null, apiKey = apiKey),
      )
    }

    val statusCode = response.statusCode()
    return when {
      statusCode in 200..299 -> parseModelsResponse(response.body())
      statusCode == 401 || statusCode == 403 -> NextEditOpenAiModelsResult.AuthRequired
      statusCode == 404 || statusCode == 405 -> NextEditOpenAiModelsResult.Unavailable(response.statusCode())
      else -> NextEditOpenAiModelsResult.Failure(formatHttpError(response))
    }
  }

  /**
   * kotlinx JSON parse errors and wrong-shape accessors throw IllegalArgumentException subtypes,
   * which become a Failure. Any other exception is rethrown.
   */
  private fun parseModelsResponse(body: String): NextEditOpenAiModelsResult {
    return runCatching {
      NextEditOpenAiModelsResult.Success(parseModelIds(body))
    }.getOrElse { throwable ->
      rethrowControlFlowException(throwable)
      if (throwable is IllegalArgumentException) {
        return NextEditOpenAiModelsResult.Failure("Could not parse models response")
      }
      throw throwable
    }
  }

  /**
   * A missing "data" gives an empty list. Items whose id is absent or JSON null are dropped, blank
   * ids are filtered out, and duplicates are removed while keeping first-seen order. For example,
   * [{"id":"a"},{"id":"a"},{"id":""},{}] gives ["a"]. A data item that is not an object throws.
   */
  private fun parseModelIds(body: String): List<String> {
    val root = Json.parseToJsonElement(body).jsonObject
    val data = root["data"]?.jsonArray ?: return emptyList()
    return data.mapNotNull { item ->
      val obj = item.jsonObject
      obj["id"]?.jsonPrimitive?.contentOrNull
    }.filter { id -> id.isNotBlank() }.distinct()
  }

  /**
   * Sets the shared timeout, forces HTTP/1.1 when the transport asks for it, and sends a bearer
   * header only for a non-blank key.
   */
  private fun buildProbeRequest(uri: URI, apiKey: String?): HttpRequest {
    val builder = HttpRequest.newBuilder(uri)
      .timeout(CONNECTION_TIMEOUT.toJavaDuration())
      .GET()
    if (NesGenericOpenAiHttp.shouldForceHttp11(uri)) {
      builder.version(HttpClient.Version.HTTP_1_1)
    }
    if (!apiKey.isNullOrBlank()) {
      builder.header("Authorization", "Bearer $apiKey")
    }
    return builder.build()
  }

  /**
   * Builds the smallest real completion request for the endpoint type. maxTokens = 1 keeps the
   * reply short, and other endpoint types get an empty prompt.
   */
  private fun buildCompletionProbeRequest(
    uri: URI,
    endpointType: NesGenericOpenAiEndpointType,
    model: String?,
    apiKey: String?,
  ): HttpRequest {
    val prompt = when (endpointType) {
      NesGenericOpenAiEndpointType.EDIT_COMPLETIONS ->
        "<|recently_viewed_code_snippets|><|/recently_viewed_code_snippets|><|edit_diff_history|><|/edit_diff_history|><|current_file_content|>fun probe() {}<|/current_file_content|><|code_to_edit|>fun probe() {}<|cursor|><|/code_to_edit|>"
      NesGenericOpenAiEndpointType.COMPLETIONS ->
        "fun deepSeekProbe() {}"
      else ->
        ""
    }
    val spec = NesGenericOpenAiRequestSpec(
      endpointType = endpointType,
      prompt = prompt,
      model = model,
      maxTokens = 1,
    )
    val builder = HttpRequest.newBuilder(uri)
      .timeout(CONNECTION_TIMEOUT.toJavaDuration())
      .header("Content-Type", "application/json")
      .POST(HttpRequest.BodyPublishers.ofString(NesGenericOpenAiRequestBodyBuilder.build(spec)))
    if (NesGenericOpenAiHttp.shouldForceHttp11(uri)) {
      builder.version(HttpClient.Version.HTTP_1_1)
    }
    if (!apiKey.isNullOrBlank()) {
      builder.header("Authorization", "Bearer $apiKey")
    }
    return builder.build()
  }

  /**
   * sendAsync is bridged to the coroutine with asDeferred and await. The request's own timeout
   * bounds the wait.
   */
  private suspend fun sendProbe(request: HttpRequest): HttpResponse<String> {
    return withContext(Dispatchers.IO) {
      NesGenericOpenAiHttp.clientFor(request.uri())
        .sendAsync(request, HttpResponse.BodyHandlers.ofString())
        .asDeferred()
        .await()
    }
  }

  /**
   * Used only by fetchModels, whose probe is always a GET. It produces, for example, "GET
   * <endpoint> failed with HTTP 500".
   */
  private fun formatHttpError(response: HttpResponse<String>): String {
    val endpoint = NesOpenAiDiagnostics.safeEndpoint(response.uri())
    return buildString {
      append("GET ")
      append(endpoint)
      append(" failed with HTTP ")
      append(response.statusCode())
    }
  }

  /**
   * The method shown is derived from the URI, so a completion probe reports POST and a models
   * probe reports GET.
   */
  private fun formatHttpError(
    response: HttpResponse<String>,
    completionEndpoint: NesGenericOpenAiEndpointType?,
    model: String?,
    schemaId: String?,
    apiKey: String?,
  ): String {
    val endpoint = NesOpenAiDiagnostics.safeEndpoint(response.uri())
    return buildString {
      append(probeMethod(response.uri(), completionEndpoint))
      append(" ")
      append(endpoint)
      append(" failed with HTTP ")
      append(response.statusCode())
      appendConfigurationDetails(
        uri = response.uri(),
        completionEndpoint = completionEndpoint,
        model = model,
        schemaId = schemaId,
        apiKey = apiKey,
      )
    }
  }

  private fun formatInvalidCompletionResponse(
    response: HttpResponse<String>,
    completionEndpoint: NesGenericOpenAiEndpointType,
    model: String?,
    schemaId: String?,
    apiKey: String?,
  ): String {
    // The body is parsed again only to get the failure category. Any result that is not a Failure
    // is reported as "unknown".
    val parseResult = NesGenericOpenAiResponseParser.parseDetailed(response.body(), completionEndpoint)
    val failureReason = (parseResult as? NesGenericOpenAiResponseParser.ParseResult.Failure)
      ?.reason
      ?.logValue
      ?: "unknown"
    val endpoint = NesOpenAiDiagnostics.safeEndpoint(response.uri())
    return buildString {
      append("POST ")
      append(endpoint)
      append(" returned an invalid successful response")
      append(" (category=")
      append(failureReason)
      append(")")
      appendConfigurationDetails(
        uri = response.uri(),
        completionEndpoint = completionEndpoint,
        model = model,
        schemaId = schemaId,
        apiKey = apiKey,
      )
    }
  }

  /**
   * A parse Success, or a Failure that is only an empty completion, counts as valid. Every other
   * failure category makes verify report ERROR.
   */
  private fun isValidCompletionResponse(body: String, endpointType: NesGenericOpenAiEndpointType): Boolean {
    return when (val parseResult = NesGenericOpenAiResponseParser.parseDetailed(body, endpointType)) {
      is NesGenericOpenAiResponseParser.ParseResult.Success -> true
      is NesGenericOpenAiResponseParser.ParseResult.Failure -> {
        // An empty completion still counts as a working endpoint.
        parseResult.reason ==
          NesGenericOpenAiResponseParser.FailureReason.EMPTY_COMPLETION
      }
    }
  }

  /**
   * If the URL cannot be parsed, the URI is null, so the message shows "<invalid-url>" and GET.
   */
  private fun formatNetworkError(
    url: String,
    throwable: Throwable,
    completionEndpoint: NesGenericOpenAiEndpointType?,
    model: String?,
    schemaId: String?,
    apiKey: String?,
  ): String = formatNetworkError(
    uri = runCatching { URI.create(url) }.getOrNull(),
    throwable = throwable,
    completionEndpoint = completionEndpoint,
    model = model,
    schemaId = schemaId,
    apiKey = apiKey,
  )

  private fun formatNetworkError(
    uri: URI?,
    throwable: Throwable,
    completionEndpoint: NesGenericOpenAiEndpointType?,
    model: String?,
    schemaId: String?,
    apiKey: String?,
  ): String {
    // Only the exception class name is reported, for example "ConnectException". Classes without a
    // simple name give "Unknown".
    val errorType = throwable::class.simpleName ?: "Unknown"
    val endpoint = uri?.let(NesOpenAiDiagnostics::safeEndpoint) ?: "<invalid-url>"
    return buildString {
      val method = uri?.let { probeMethod(it, completionEndpoint) } ?: "GET"
      append("$method $endpoint failed: $errorType")
      appendConfigurationDetails(
        uri = uri,
        completionEndpoint = completionEndpoint,
        model = model,
        schemaId = schemaId,
        apiKey = apiKey,
      )
    }
  }

  private fun StringBuilder.appendConfigurationDetails(
    uri: URI?,
    completionEndpoint: NesGenericOpenAiEndpointType?,
    model: String?,
    schemaId: String?,
    apiKey: String?,
  ) {
    // Without an endpoint type nothing is appended, so messages from fetchModels stay on one line.
    val endpointType = completionEndpoint ?: return
    val isCompletionProbe = uri?.let { isEndpoint(it, endpointType) } == true
    if (uri != null) {
      append("\nProbe: ")
      append(probeMethod(uri, endpointType))
      append(" ")
      append(NesOpenAiDiagnostics.safeEndpoint(uri))
    }
    // If the probe already hit the completion endpoint, its URI is reused. Otherwise the
    // completion URI is rebuilt from the probe's base URL, and if that fails the raw endpoint path
    // is shown.
    val safeCompletionUri = when {
      isCompletionProbe -> uri
      uri != null -> runCatching { endpointType.requestUri(toSafeBaseUrl(uri)) }.getOrNull()
      else -> null
    }
    val safeCompletionEndpoint = safeCompletionUri?.let(NesOpenAiDiagnostics::safeEndpoint)
      ?: endpointType.endpoint
    append("\nCompletion endpoint: POST ")
    append(safeCompletionEndpoint)
    append("\nModel: ")
    // A null or blank model is shown as "<omitted>".
    append(model?.trim()?.takeIf { it.isNotBlank() } ?: "<omitted>")
    schemaId?.trim()
      ?.takeIf { it.isNotBlank() }
      ?.let {
        append("\nPrompt schema: ")
        append(it)
      }
    append("\nAuthentication: ")
    // Reports only whether a key is set, never its value.
    append(if (apiKey.isNullOrBlank()) "not configured" else "configured")
  }

  private fun toSafeBaseUrl(uri: URI): String {
    val port = if (uri.port >= 0) ":${uri.port}" else ""
    val basePath = uri.rawPath.orEmpty().removeSuffix("/$MODELS_ENDPOINT")
    val scheme = uri.scheme ?: "http"
    val host = uri.host ?: "<unknown>"
    return "$scheme://$host$port$basePath"
  }

  /**
   * Trailing slashes on the path and leading slashes on the endpoint are ignored before comparing.
   * A URI with no raw path, such as an opaque one, never matches.
   */
  private fun isEndpoint(uri: URI, endpointType: NesGenericOpenAiEndpointType): Boolean {
    val path = uri.rawPath?.trimEnd('/') ?: return false
    return path.endsWith("/" + endpointType.endpoint.trimStart('/'))
  }

  /**
   * POST is chosen only when the URI targets the completion endpoint. Every other probe is
   * reported as GET.
   */
  private fun probeMethod(uri: URI, completionEndpoint: NesGenericOpenAiEndpointType?): String {
    return if (completionEndpoint == null) "GET"
    else if (isEndpoint(uri, completionEndpoint)) "POST" else "GET"
  }
}
