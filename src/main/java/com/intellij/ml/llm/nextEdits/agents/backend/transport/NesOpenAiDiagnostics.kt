package com.intellij.ml.llm.nextEdits.agents.backend.transport

import org.jetbrains.annotations.ApiStatus
import java.net.URI
import java.net.http.HttpHeaders
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Log- and user-safe views of OpenAI-compatible requests and responses: endpoints without
 * credentials or query strings, an allow-list of response headers, and throttling of repeated
 * failure warnings.
 */
@ApiStatus.Internal
object NesOpenAiDiagnostics {
  /**
   * Longer sanitized values are cut to this length and "..." is appended. For example, a
   * 250-character id becomes 203 characters.
   */
  private const val MAX_HEADER_VALUE_LENGTH = 200

  /**
   * A failure kind is logged again only after this much time since its last warning.
   */
  private val FAILURE_LOG_INTERVAL_NANOS = TimeUnit.MINUTES.toNanos(5)

  /**
   * Headers that carry request or trace ids, in the order they are looked up.
   */
  private val TRACE_ID_HEADERS = listOf("x-request-id", "request-id", "x-trace-id", "cf-ray")

  /**
   * Response headers that never carry secrets; all others (cookies, auth) are dropped.
   */
  private val SAFE_RESPONSE_HEADERS = setOf(
    "content-type",
    "content-length",
    "content-encoding",
    "date",
    "server",
    "retry-after",
  ) + TRACE_ID_HEADERS

  /**
   * Time of the last warning per failure key, in System.nanoTime units. Entries are never removed.
   */
  private val lastFailureLogNanos = ConcurrentHashMap<String, Long>()

  /**
   * scheme://host[:port]/path, without user info, query or fragment; a URI without a host gives
   * its path only.
   */
  fun safeEndpoint(uri: URI): String {
    val path = uri.rawPath.orEmpty()
    val host = uri.host ?: return path.ifEmpty { "<unknown>" }
    val port = if (uri.port >= 0) ":${uri.port}" else ""
    return "${uri.scheme}://$host$port$path"
  }

  /**
   * True the first time a key is seen and then at most once per interval, so a failure that
   * repeats on every request warns only now and then.
   */
  fun shouldLogFailure(key: String): Boolean {
    val now = System.nanoTime()
    var shouldLog = false
    // compute runs atomically per key, so two threads failing together cannot both log.
    // Differences of nanoTime values are compared rather than the values themselves, which stays
    // correct when nanoTime wraps.
    lastFailureLogNanos.compute(key) { _, last ->
      if (last == null || now - last >= FAILURE_LOG_INTERVAL_NANOS) {
        shouldLog = true
        now
      }
      else {
        last
      }
    }
    return shouldLog
  }

  /**
   * The first request or trace id the server sent back, sanitized; null when there is none.
   */
  fun traceId(headers: HttpHeaders): String? {
    // HttpHeaders looks names up case-insensitively, so any capitalisation the server sends is
    // found.
    return TRACE_ID_HEADERS.firstNotNullOfOrNull { name -> headers.firstValue(name).orElse(null) }
      ?.let(::sanitizeHeaderValue)
  }

  /**
   * Replaces control characters (CR and LF included) with spaces and truncates long values.
   */
  fun sanitizeHeaderValue(value: String): String {
    val cleaned = value.map { if (it.isISOControl()) ' ' else it }.joinToString("").trim()
    return if (cleaned.length > MAX_HEADER_VALUE_LENGTH) cleaned.take(MAX_HEADER_VALUE_LENGTH) + "..." else cleaned
  }

  /**
   * Keeps only allow-listed headers, with lowercased names and sanitized values.
   */
  fun safeResponseHeaders(headers: Map<String, List<String>>): Map<String, List<String>> {
    // Names that differ only in case collapse to one lowercase key, and the last such entry wins.
    return headers.entries
      .filter { (name, _) -> name.lowercase(Locale.ROOT) in SAFE_RESPONSE_HEADERS }
      .associate { (name, values) -> name.lowercase(Locale.ROOT) to values.map(::sanitizeHeaderValue) }
  }
}
