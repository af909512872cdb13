/*
 * Sends a next-edit prompt to an OpenAI-compatible HTTP endpoint and hands the parsed completion
 * back as a Flow of strings. send builds a request spec from the context through the configured
 * builder, renders the JSON body, and applies optional HTTP/1.1 forcing, a timeout and a bearer
 * token. It then awaits the response on the IO dispatcher and reads the whole body. Every path
 * past the send call reports timing to the reporter from one start timestamp. Non-2xx statuses and
 * unparseable 2xx bodies report a connection failure and yield null, a parsed success reports
 * success, and send or read exceptions are rethrown.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.transport

import com.intellij.ml.inline.completion.utils.CompletionStreamingUtils
import com.intellij.ml.llm.nextEdits.agents.backend.schema.RenderablePromptContext
import com.intellij.ml.llm.nextEdits.backend.diagnostics.BackendNextEditDiagnosticsLogger
import com.intellij.ml.llm.nextEdits.backend.diagnostics.NextEditProviderConnectionFailure
import com.intellij.ml.llm.nextEdits.backend.diagnostics.NextEditProviderReporter
import com.intellij.ml.llm.nextEdits.common.settings.NextEditProviderConnectionState
import com.intellij.openapi.diagnostic.thisLogger
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.toJavaDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.future.asDeferred

internal class NesGenericOpenAiTransport<Context : RenderablePromptContext>(
  private val config: Config,
) : NesSuggestionTransport<Flow<String>, Context> {
  /**
   * baseUrl is combined with the spec's endpoint type to form the URI. A null apiKey sends no
   * Authorization header. timeout is in milliseconds, and null leaves the request without its own
   * timeout. requestSpecBuilder runs once per send.
   */
  data class Config(
    val baseUrl: String,
    val apiKey: String? = null,
    val timeout: Int? = null,
    val requestSpecBuilder: (RenderablePromptContext) -> NesGenericOpenAiRequestSpec,
  )

  companion object {
    private val logger = BackendNextEditDiagnosticsLogger(thisLogger())

    /**
     * Integer division truncates, so 2_499_999 elapsed nanoseconds count as 2 ms.
     */
    private fun elapsedMillis(startNanos: Long): Long = (System.nanoTime() - startNanos) / 1_000_000

    /**
     * Uses only the first Content-Type value, sanitized for logging, or "<unknown>" when the
     * header is absent.
     */
    private fun HttpResponse<*>.safeContentType(): String =
      headers().firstValue("Content-Type").orElse(null)
        ?.let(NesOpenAiDiagnostics::sanitizeHeaderValue)
      ?: "<unknown>"

    private fun HttpResponse<*>.toConnectionState(): NextEditProviderConnectionState =
      when (statusCode()) {
        // send calls this only for non-2xx statuses, so 401 and 403 mean AUTH_REQUIRED, and any
        // other failure status, such as 500 or 404, means ERROR.
        401, 403 -> NextEditProviderConnectionState.AUTH_REQUIRED
        else -> NextEditProviderConnectionState.ERROR
      }
  }

  /**
   * Used when the status is 2xx but the body could not be parsed. It always reports an ERROR state
   * and writes a debug line, and it raises the warning only when the diagnostics gate allows it.
   */
  private fun reportInvalidSuccessfulResponse(
    reporter: NextEditProviderReporter,
    request: HttpRequest,
    response: HttpResponse<*>,
    bodyText: String,
    roundTripMs: Long,
    category: String,
  ) {
    val endpoint = NesOpenAiDiagnostics.safeEndpoint(request.uri())
    reporter.onProviderConnectionFailed(
      NextEditProviderConnectionFailure(
        state = NextEditProviderConnectionState.ERROR,
        message = "OpenAI-compatible API returned an invalid successful response: endpoint=$endpoint, status=${response.statusCode()}, category=$category",
      )
    )
    logger.debug(
      "OpenAI-compatible API returned an invalid successful response: " +
      "endpoint=$endpoint, status=${response.statusCode()}, category=$category, elapsedMs=$roundTripMs, " +
      "responseLength=${bodyText.length}, contentType=${response.safeContentType()}, traceId=${NesOpenAiDiagnostics.traceId(response.headers()) ?: "<none>"}"
    )
    // The gate key includes the parse category, so each failure reason per endpoint is gated
    // separately from HTTP and exception failures.
    if (NesOpenAiDiagnostics.shouldLogFailure("$endpoint:response:$category")) {
      logger.warn(
        "OpenAI-compatible API returned an invalid successful response: " +
        "endpoint=$endpoint, status=${response.statusCode()}, category=$category, elapsedMs=$roundTripMs, " +
        "responseLength=${bodyText.length}, contentType=${response.safeContentType()}, traceId=${NesOpenAiDiagnostics.traceId(response.headers()) ?: "<none>"}"
      )
    }
  }

  /**
   * Returns null for HTTP error statuses and invalid bodies. It throws on send or body-read
   * failures, cancellation included, after reporting timing.
   */
  override suspend fun send(
    context: Context,
    reporter: NextEditProviderReporter,
  ): Flow<String>? =
    withContext(Dispatchers.IO) {
      val requestSpec = config.requestSpecBuilder(context)
      val body = NesGenericOpenAiRequestBodyBuilder.build(requestSpec)
      val requestUri = requestSpec.endpointType.requestUri(config.baseUrl)

      val requestBuilder = HttpRequest.newBuilder()
        .uri(requestUri)
        .header("Content-Type", "application/json")
        .POST(HttpRequest.BodyPublishers.ofString(body))

      // Decided from the URI before building, and reused later to describe the client mode, so
      // both stay consistent.
      val shouldForceHttp11 = NesGenericOpenAiHttp.shouldForceHttp11(requestUri)
      if (shouldForceHttp11) {
        requestBuilder.version(java.net.http.HttpClient.Version.HTTP_1_1)
      }

      // A timeout of 1500 becomes a 1.5 second java.time.Duration on this request only.
      config.timeout?.let { timeoutMs ->
        val duration = timeoutMs.milliseconds.toJavaDuration()
        requestBuilder.timeout(duration)
      }

      config.apiKey?.let { apiKey ->
        requestBuilder.header("Authorization", "Bearer $apiKey")
      }

      val request = requestBuilder.build()
      // The guard avoids building this long string when debug logging is off.
      if (logger.isDebugEnabled) {
        logger.debug(
          "OpenAI-compatible request prepared: endpoint=${requestSpec.endpointType}, uri=${NesOpenAiDiagnostics.safeEndpoint(request.uri())}, model=${requestSpec.model}, timeoutMs=${config.timeout}, hasApiKey=${config.apiKey != null}, promptLength=${requestSpec.prompt.length}, stopTokens=${requestSpec.stopTokens.size}, bodyLength=${body.length}, requestVersion=${request.version().map { it.toString() }.orElse("default")}"
        )
      }

      // Called before the network send, so a model call is counted even when the send then fails.
      reporter.onModelCalled()

      val httpClient = NesGenericOpenAiHttp.clientFor(request.uri())
      val clientMode = NesGenericOpenAiHttp.clientMode(request.uri(), shouldForceHttp11)
      val proxyInfo = NesGenericOpenAiHttp.describeProxy(request.uri())
      if (logger.isDebugEnabled) {
        logger.debug("OpenAI-compatible HTTP client selected: mode=$clientMode, host=${request.uri().host ?: "<unknown>"}, proxyInfo=$proxyInfo")
      }
      // With an InputStream handler the future completes once headers arrive, which is why time to
      // first byte is measured separately from the full body read.
      val bodyHandler = HttpResponse.BodyHandlers.ofInputStream()

      val startNanos = System.nanoTime()
      val response = try {
        httpClient.sendAsync(request, bodyHandler).asDeferred().await()
      }
      catch (t: Throwable) {
        reporter.reportTransportCall(
          NesTransportCallTiming(
            elapsedMillis(startNanos).milliseconds,
            networkDetails = request.uri().toNextEditNetworkDetails(),
          ),
        )
        // Cancellation skips the failure report and the warning, but the timing above is still
        // reported and the exception is still rethrown.
        if (t !is CancellationException) {
          reporter.onProviderConnectionFailed(
            NextEditProviderConnectionFailure(
              state = NextEditProviderConnectionState.ERROR,
              message = requestSpec.endpointType.formatRequestError(request.uri(), t),
            )
          )
          // The key combines endpoint and exception class, so repeated failures of one kind share
          // a gate.
          if (NesOpenAiDiagnostics.shouldLogFailure("${NesOpenAiDiagnostics.safeEndpoint(request.uri())}:exception:${t::class.simpleName}")) {
            logger.warn(
              "OpenAI-compatible request failed: endpoint=${NesOpenAiDiagnostics.safeEndpoint(request.uri())}, errorCategory=${t::class.simpleName ?: "Unknown"}, elapsedMs=${elapsedMillis(startNanos)}, clientMode=$clientMode, proxyInfo=$proxyInfo"
            )
          }
        }
        throw t
      }

      // Time until headers, taken before the body is consumed.
      val ttfbMs = elapsedMillis(startNanos)
      val bodyText = try {
        // Reads the whole body as UTF-8 text, and use closes the stream on both success and
        // failure.
        response.body().bufferedReader(Charsets.UTF_8).use { it.readText() }
      }
      catch (t: Throwable) {
        // Unlike the send failure, this timing carries the time to first byte and the response
        // headers, since a response exists.
        reporter.reportTransportCall(
          NesTransportCallTiming(
            elapsedMillis(startNanos).milliseconds,
            ttfbMs.milliseconds,
            networkDetails = request.uri().toNextEditNetworkDetails(response.headers().map()),
          ),
        )
        // A read failure only logs. It does not call onProviderConnectionFailed, unlike a send
        // failure.
        if (t !is CancellationException) {
          if (NesOpenAiDiagnostics.shouldLogFailure("${NesOpenAiDiagnostics.safeEndpoint(request.uri())}:read:${t::class.simpleName}")) {
            logger.warn(
              "OpenAI-compatible response read failed: endpoint=${NesOpenAiDiagnostics.safeEndpoint(request.uri())}, status=${response.statusCode()}, errorCategory=${t::class.simpleName ?: "Unknown"}, elapsedMs=${elapsedMillis(startNanos)}, traceId=${NesOpenAiDiagnostics.traceId(response.headers()) ?: "<none>"}, clientMode=$clientMode, proxyInfo=$proxyInfo"
            )
          }
        }
        throw t
      }

      // Includes the body read, and is reported exactly once for both 2xx and error statuses.
      val roundTripMs = elapsedMillis(startNanos)
      reporter.reportTransportCall(
        NesTransportCallTiming(
          roundTripMs.milliseconds,
          ttfbMs.milliseconds,
          networkDetails = request.uri().toNextEditNetworkDetails(response.headers().map()),
        ),
      )
      if (logger.isDebugEnabled) {
        logger.debug("OpenAI-compatible response received: status=${response.statusCode()}, elapsedMs=$roundTripMs, ttfbMs=$ttfbMs, bodyLength=${bodyText.length}")
      }

      // The body is already read for error statuses, so its length can be logged. Any status
      // outside 200..299 returns null after reporting.
      if (response.statusCode() !in 200..299) {
        reporter.onProviderConnectionFailed(
          NextEditProviderConnectionFailure(
            state = response.toConnectionState(),
            message = requestSpec.endpointType.formatHttpError(response.statusCode(), response.uri()),
          )
        )
        if (NesOpenAiDiagnostics.shouldLogFailure("${NesOpenAiDiagnostics.safeEndpoint(request.uri())}:http:${response.statusCode()}")) {
          logger.warn(
            "OpenAI-compatible API returned a failure: endpoint=${NesOpenAiDiagnostics.safeEndpoint(request.uri())}, status=${response.statusCode()}, elapsedMs=$roundTripMs, responseLength=${bodyText.length}, contentType=${response.safeContentType()}, traceId=${NesOpenAiDiagnostics.traceId(response.headers()) ?: "<none>"}, httpVersion=${response.version()}, clientMode=$clientMode, proxyInfo=$proxyInfo"
          )
        }
        return@withContext null
      }

      // Parsing depends on the endpoint type, since different endpoint kinds shape their JSON
      // differently.
      when (val parseResult = NesGenericOpenAiResponseParser.parseDetailed(bodyText, requestSpec.endpointType)) {
        is NesGenericOpenAiResponseParser.ParseResult.Success -> {
          reporter.onProviderConnectionSucceeded()
          // The whole parsed content becomes a single-element flow passed to chunkLines. Nothing
          // is streamed from the network.
          CompletionStreamingUtils.chunkLines(flowOf(parseResult.content))
        }
        is NesGenericOpenAiResponseParser.ParseResult.Failure -> {
          reportInvalidSuccessfulResponse(
            reporter = reporter,
            request = request,
            response = response,
            bodyText = bodyText,
            roundTripMs = roundTripMs,
            category = parseResult.reason.logValue,
          )
          // An explicit null return exits the withContext block, matching the HTTP error path.
          return@withContext null
        }
      }
    }
}
