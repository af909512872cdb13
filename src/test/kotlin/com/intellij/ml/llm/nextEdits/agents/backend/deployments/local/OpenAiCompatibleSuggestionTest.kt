/*
 * Runs `suggest` and `verify` through the openai-compatible provider against a StandInLlmServer
 * that serves zeta and accepts one key. The apply block on `commands` selects the provider, stores
 * the URL and key, and empties model and schema, so every test starts from these settings and
 * changes only what it checks. The tests cover the routed model names plus the generic FIM schema,
 * Sweep's second request for another region, a FIM schema's rule on the caret, and failures from a
 * stopped server or a wrong key. The server is stopped after each test.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.deployments.local

import com.intellij.ml.llm.nextEdits.agents.backend.ExampleProject
import com.intellij.ml.llm.nextEdits.agents.backend.deployments.CALC
import com.intellij.ml.llm.nextEdits.agents.backend.deployments.CALC_COMPLETED
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.llm.StandInLlmServer

class OpenAiCompatibleSuggestionTest {
  private val server = StandInLlmServer.start(models = listOf("zeta"), apiKey = "secret")
  private val example = ExampleProject("src/Calc.kt" to CALC)
  private val commands = example.commands.apply {
    run("select", listOf("openai-compatible"))
    // An empty model and schema leave both for each test to set.
    run("set", listOf("openai.baseUrl=${server.baseUrl}/v1", "openai.apiKey=secret", "openai.model=", "openai.schema="))
  }

  @AfterEach
  fun stopServer() = server.stop()

  @Test
  fun `every schema turns the server's answer into a rewrite of the caret's lines`() {
    // Settings pile up: after the models, the model stays mellum while the stored id fim.generic
    // takes over the schema.
    val routedModels = listOf("zeta", "zeta-2", "zeta2.1", "sweep-next-edit", "qwen2.5-coder:7b", "deepseek-coder", "starcoder2",
                              "codegeex4", "codegemma", "mellum")
    // The generic FIM schema has no model names of its own: only a stored schema id reaches it.
    for (setting in routedModels.map { "openai.model=$it" } + "openai.schema=fim.generic") {
      commands.run("set", listOf(setting))
      val output = commands.run("suggest", listOf("src/Calc.kt", "4:20"))
      assertTrue(output.endsWith(CALC_COMPLETED), "$setting:\n$output")
      assertTrue("Proposal for src/Calc.kt, lines 1-5" in output || "Proposal for src/Calc.kt, lines 2-5" in output, "$setting:\n$output")
    }
  }

  @Test
  fun `Sweep asks again for an alternative region when the caret's region gives no edit`() {
    // Twenty-three lines: the class header, one function, twenty comment lines and the closing
    // brace.
    val lines = listOf("class Calc {", "  fun add(a: Int, b: Int): Int = a + b") + (1..20).map { "  // note $it" } + "}"
    example.write("src/Notes.kt", lines.joinToString("\n", postfix = "\n"))
    commands.run("set", listOf("openai.model=sweep-next-edit"))
    // Turns on the extra request; the finally clears the property even if `suggest` throws.
    System.setProperty("llm.nextEdit.additional.fragments.enabled", "true")
    val output = try {
      commands.run("suggest", listOf("src/Notes.kt", "3:5"))
    }
    finally {
      System.clearProperty("llm.nextEdit.additional.fragments.enabled")
    }
    // Two model calls, the caret's region and then one other region; neither gives an edit, so the
    // output ends with `No proposal`.
    assertEquals(2, output.lines().count { it == "model called" }, output)
    assertTrue(output.endsWith("No proposal"), output)
  }

  @Test
  fun `a FIM schema declines a caret in the middle of a line`() {
    // 4:12 is inside `  fun add(a: Int, b`, with text after the caret on the same line.
    commands.run("set", listOf("openai.model=qwen2.5-coder"))
    assertEquals("Not supported here: UNSUPPORTED_REQUEST_POINT", commands.run("suggest", listOf("src/Calc.kt", "4:12")))
  }

  @Test
  fun `a stopped server is reported as a provider failure with no proposal`() {
    commands.run("set", listOf("openai.model=zeta"))
    // The server is stopped before the request, so the call fails at connection and no proposal is
    // printed.
    server.stop()
    val output = commands.run("suggest", listOf("src/Calc.kt", "4:20"))
    assertTrue("provider connection failed: ERROR: OpenAI-compatible API request failed" in output, output)
    assertTrue("Proposal" !in output, output)
  }

  @Test
  fun `verification tells a ready server from a wrong key and from no server`() {
    assertEquals("openai-compatible: READY", commands.run("verify", emptyList()))

    // With a wrong key the GET of /v1/models returns 401, shown as AUTH_REQUIRED followed by the
    // failed request.
    commands.run("set", listOf("openai.apiKey=wrong"))
    assertEquals("openai-compatible: AUTH_REQUIRED\nGET ${server.baseUrl}/v1/models failed with HTTP 401", commands.run("verify", emptyList()))

    // With the server stopped, ERROR is followed by the exception's simple class name, not an HTTP
    // code.
    server.stop()
    assertEquals("openai-compatible: ERROR\nGET ${server.baseUrl}/v1/models failed: ConnectException", commands.run("verify", emptyList()))
  }
}
