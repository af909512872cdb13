/** Stand-in for the next-edit providers' LLM servers: an OpenAI-compatible HTTP server on 127.0.0.1 whose answers [StandInModel] computes from each prompt. */
package standin.llm

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * Serves `POST …/completions`, `…/fim/completions`, `…/edit/completions`, `…/chat/completions` and
 * `GET …/models` under any path prefix, so both a `/v1` base URL and a bare one work. `…/completions`
 * answers `choices[0].text` (as server-sent events when `"stream": true`); the other three answer
 * `choices[0].message.content`. Answers are cut at the first `stop` string and at `max_tokens`. Given
 * an API key, requests without `Authorization: Bearer <key>` get 401. Each request's method, path and
 * prompt are printed to stdout.
 */
class StandInLlmServer private constructor(
  private val server: HttpServer,
  private val models: List<String>,
  private val apiKey: String?,
) {
  val port: Int get() = server.address.port

  /** The server's root; the OpenAI-compatible provider may use it as is or with `/v1` appended. */
  val baseUrl: String get() = "http://127.0.0.1:$port"

  fun stop() {
    server.stop(0)
  }

  private fun handle(exchange: HttpExchange) {
    val method = exchange.requestMethod
    val path = exchange.requestURI.path
    val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
    println("$method $path")
    if (apiKey != null && exchange.requestHeaders.getFirst("Authorization") != "Bearer $apiKey") {
      return respond(exchange, 401, error("Invalid API key"))
    }
    when {
      method == "GET" && path.endsWith("/models") -> respond(exchange, 200, buildJsonObject {
        put("object", "list")
        // Model entries carry only id and object here, while OpenAI's also carry created and
        // owned_by.
        putJsonArray("data") { models.forEach { add(buildJsonObject { put("id", it); put("object", "model") }) } }
      })
      method == "POST" && path.endsWith("/completions") -> {
        val request = try {
          Json.parseToJsonElement(body).jsonObject
        }
        catch (_: IllegalArgumentException) {
          return respond(exchange, 400, error("Request body is not a JSON object"))
        }
        complete(exchange, path, request)
      }
      else -> respond(exchange, 404, error("No such endpoint: $method $path"))
    }
  }

  private fun complete(exchange: HttpExchange, path: String, request: JsonObject) {
    val messages = request["messages"] as? JsonArray
    val prompt = request.string("prompt")
                 ?: messages?.joinToString("\n") { (it as? JsonObject)?.string("content").orEmpty() }
                 ?: ""
    val suffix = request.string("suffix")
    println(prompt)
    if (suffix != null) println("[suffix] $suffix")

    val stop = when (val value = request["stop"]) {
      is JsonArray -> value.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
      is JsonPrimitive -> listOfNotNull(value.contentOrNull)
      else -> emptyList()
    }
    val maxTokens = (request["max_tokens"] as? JsonPrimitive)?.intOrNull
    val answer = StandInModel.answer(prompt, suffix)
    val stopAt = stop.filter { it.isNotEmpty() }.mapNotNull { answer.indexOf(it).takeIf { i -> i >= 0 } }.minOrNull()
    val stopped = if (stopAt != null) answer.substring(0, stopAt) else answer
    // A token counts as 4 characters, as the module's own estimate does.
    val text = if (maxTokens != null) stopped.take(maxTokens * 4) else stopped
    val finishReason = if (text.length < stopped.length) "length" else "stop"
    val model = request.string("model")

    val isChatShape = path.endsWith("/chat/completions") || path.endsWith("/edit/completions") || path.endsWith("/fim/completions")
    // Chat-shaped requests are always answered whole here, even with "stream": true, unlike
    // OpenAI, which then streams delta chunks.
    if (!isChatShape && (request["stream"] as? JsonPrimitive)?.booleanOrNull == true) {
      return stream(exchange, text)
    }
    // The body has no id, created or usage fields, which OpenAI's completion responses carry.
    respond(exchange, 200, buildJsonObject {
      put("object", if (isChatShape) "chat.completion" else "text_completion")
      if (model != null) put("model", model)
      putJsonArray("choices") {
        add(buildJsonObject {
          put("index", 0)
          if (isChatShape) putJsonObject("message") { put("role", "assistant"); put("content", text) }
          else put("text", text)
          put("finish_reason", finishReason)
        })
      }
    })
  }

  /** Sends [text] as server-sent events, one line per chunk, then `[DONE]`. */
  private fun stream(exchange: HttpExchange, text: String) {
    exchange.responseHeaders.add("Content-Type", "text/event-stream")
    exchange.sendResponseHeaders(200, 0)
    exchange.responseBody.use { out ->
      for (piece in text.split(Regex("(?<=\n)")).filter { it.isNotEmpty() }) {
        // Chunks carry no finish_reason here, unlike OpenAI's, whose last chunk gives it.
        val chunk = buildJsonObject { putJsonArray("choices") { add(buildJsonObject { put("index", 0); put("text", piece) }) } }
        out.write("data: $chunk\n\n".toByteArray(Charsets.UTF_8))
        out.flush()
      }
      out.write("data: [DONE]\n\n".toByteArray(Charsets.UTF_8))
    }
  }

  private fun respond(exchange: HttpExchange, status: Int, json: JsonElement) {
    val bytes = json.toString().toByteArray(Charsets.UTF_8)
    exchange.responseHeaders.add("Content-Type", "application/json")
    exchange.sendResponseHeaders(status, bytes.size.toLong())
    exchange.responseBody.use { it.write(bytes) }
  }

  private fun error(message: String): JsonObject = buildJsonObject {
    putJsonObject("error") { put("message", message); put("type", "invalid_request_error") }
  }

  private fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

  companion object {
    /** Starts a server on 127.0.0.1; [port] 0 picks a free port. [models] are the ids `GET …/models` lists. */
    fun start(port: Int = 0, models: List<String> = emptyList(), apiKey: String? = null): StandInLlmServer {
      val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
      val standIn = StandInLlmServer(server, models, apiKey)
      server.createContext("/") { standIn.handle(it) }
      server.start()
      return standIn
    }
  }
}

/** Runs the server until the process ends: `--port N` (0 = any free port), `--models a,b,c`, optional `--key K`. */
fun main(args: Array<String>) {
  fun option(name: String): String? = args.indexOf(name).takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
  val server = StandInLlmServer.start(
    port = option("--port")?.toInt() ?: 0,
    models = option("--models")?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList(),
    apiKey = option("--key"),
  )
  println("Stand-in LLM server listening on ${server.baseUrl}")
  Thread.currentThread().join()
}
