package com.intellij.ml.llm.nextEdits.agents.backend.transport

import java.io.IOException
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.net.http.HttpClient
import java.util.Locale
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.toJavaDuration

object NesGenericOpenAiHttp {
  private const val DEFAULT_CONNECT_TIMEOUT_MS = 10_000

  private val defaultHttpClient by lazy {
    HttpClient.newBuilder()
      .connectTimeout(DEFAULT_CONNECT_TIMEOUT_MS.milliseconds.toJavaDuration())
      .build()
  }

  private val localHttpClient by lazy {
    HttpClient.newBuilder()
      .connectTimeout(DEFAULT_CONNECT_TIMEOUT_MS.milliseconds.toJavaDuration())
      .version(HttpClient.Version.HTTP_1_1)
      .proxy(LoopbackNoProxySelector)
      .build()
  }

  fun clientFor(uri: URI): HttpClient {
    return if (isLoopbackHost(uri)) localHttpClient else defaultHttpClient
  }

  fun clientMode(uri: URI, forceHttp11: Boolean): String {
    return when {
      isLoopbackHost(uri) -> "loopback-no-proxy-http1.1"
      forceHttp11 -> "default-client-forced-http1.1"
      else -> "default-http2-preferred"
    }
  }

  fun describeProxy(uri: URI): String {
    if (isLoopbackHost(uri)) return Proxy.NO_PROXY.toString()
    // The default selector may be null, and errors from querying it become text instead of
    // propagating.
    val selector = ProxySelector.getDefault() ?: return "<no ProxySelector>"
    return runCatching {
      selector.select(uri).joinToString(prefix = "[", postfix = "]") { it.toString() }
    }.getOrElse { throwable ->
      "<proxy query failed: ${throwable::class.java.simpleName}: ${throwable.message}>"
    }
  }

  fun isLoopbackHost(uri: URI): Boolean {
    // A URI without a host counts as not loopback. Both the bare and the bracketed ::1 forms are
    // accepted because URI.getHost returns IPv6 literals in brackets.
    val host = uri.host?.lowercase(Locale.ROOT) ?: return false
    return host == "localhost" ||
           host == "127.0.0.1" ||
           host == "::1" ||
           host == "[::1]" ||
           host == "0.0.0.0"
  }

  /**
   * Plain http on any host asks for HTTP/1.1, while https or a missing scheme yields false.
   */
  fun shouldForceHttp11(uri: URI): Boolean = uri.scheme.equals("http", ignoreCase = true)

  // Rewrites a 0.0.0.0 host to 127.0.0.1; other URLs are returned unchanged.
  fun normalizeBaseUrl(baseUrl: String): String {
    // A string that URI.create rejects is returned unchanged instead of throwing.
    val uri = runCatching { URI.create(baseUrl) }.getOrNull() ?: return baseUrl
    if (uri.host != "0.0.0.0") return baseUrl
    return URI(
      uri.scheme,
      uri.userInfo,
      "127.0.0.1",
      uri.port,
      uri.path,
      uri.query,
      uri.fragment,
    ).toString()
  }

  private object LoopbackNoProxySelector : ProxySelector() {
    override fun select(uri: URI): List<Proxy> = listOf(Proxy.NO_PROXY)

    /**
     * Connection failures are ignored because NO_PROXY offers no other route to try.
     */
    override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) = Unit
  }
}
