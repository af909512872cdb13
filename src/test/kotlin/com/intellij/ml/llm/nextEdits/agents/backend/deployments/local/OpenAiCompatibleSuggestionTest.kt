package com.intellij.ml.llm.nextEdits.agents.backend.deployments.local

import com.intellij.ml.llm.nextEdits.agents.example.ExampleCommands
import com.intellij.ml.llm.nextEdits.agents.example.ExampleHost
import kotlin.io.path.createDirectories
import kotlin.io.path.createTempDirectory
import kotlin.io.path.writeText
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.llm.StandInLlmServer

class OpenAiCompatibleSuggestionTest {
  private val server = StandInLlmServer.start(models = listOf("zeta"), apiKey = "secret")
  private val projectDir = createTempDirectory("project").apply {
    resolve("src").createDirectories().resolve("Calc.kt").writeText(
      "class Calc {\n  fun add(a: Int, b: Int): Int = a + b\n  fun sub(a: Int, b: Int): Int = a - b\n  fun add(a: Int, b\n}\n"
    )
  }
  private val commands = ExampleCommands(ExampleHost.openProject(projectDir.toString())).apply {
    run("select", listOf("openai-compatible"))
    run("set", listOf("openai.baseUrl=${server.baseUrl}/v1", "openai.apiKey=secret", "openai.model=", "openai.schema="))
  }

  companion object {
    init {
      System.setProperty("idea.config.path", createTempDirectory("config").toString())
    }
  }

  @AfterEach
  fun stopServer() = server.stop()

  @Test
  fun `every schema turns the server's answer into a rewrite of the caret's lines`() {
    val routedModels = listOf("zeta", "zeta-2", "zeta2.1", "sweep-next-edit", "qwen2.5-coder:7b", "deepseek-coder", "starcoder2",
                              "codegeex4", "codegemma", "mellum")
    val storedSchemas = listOf("fim.generic", "zed.zeta")
    for (setting in routedModels.map { "openai.model=$it" } + storedSchemas.map { "openai.schema=$it" }) {
      commands.run("set", listOf(setting))
      val output = commands.run("suggest", listOf("src/Calc.kt", "4:20"))
      assertTrue(output.endsWith("+++ after\nclass Calc {\n  fun add(a: Int, b: Int): Int = a + b\n  fun sub(a: Int, b: Int): Int = a - b\n" +
                                 "  fun add(a: Int, b: Int): Int = a + b\n}"), "$setting:\n$output")
      assertTrue("Proposal for src/Calc.kt, lines 1-5" in output || "Proposal for src/Calc.kt, lines 2-5" in output, "$setting:\n$output")
    }
  }

  @Test
  fun `Sweep asks again for an alternative region when the caret's region gives no edit`() {
    val lines = listOf("class Calc {", "  fun add(a: Int, b: Int): Int = a + b") + (1..20).map { "  // note $it" } + "}"
    projectDir.resolve("src/Notes.kt").writeText(lines.joinToString("\n", postfix = "\n"))
    commands.run("set", listOf("openai.model=sweep-next-edit"))
    System.setProperty("llm.nextEdit.additional.fragments.enabled", "true")
    val output = commands.run("suggest", listOf("src/Notes.kt", "3:5"))
    assertEquals(2, output.lines().count { it == "model called" }, output)
    assertTrue(output.endsWith("No proposal"), output)
  }

  @Test
  fun `a FIM schema declines a caret in the middle of a line`() {
    commands.run("set", listOf("openai.model=qwen2.5-coder"))
    assertEquals("Not supported here: UNSUPPORTED_REQUEST_POINT", commands.run("suggest", listOf("src/Calc.kt", "4:12")))
  }

  @Test
  fun `a stopped server is reported as a provider failure with no proposal`() {
    commands.run("set", listOf("openai.model=zeta"))
    server.stop()
    val output = commands.run("suggest", listOf("src/Calc.kt", "4:20"))
    assertTrue("provider connection failed: ERROR: OpenAI-compatible API request failed" in output, output)
    assertTrue("Proposal" !in output, output)
  }

  @Test
  fun `verification tells a ready server from a wrong key and from no server`() {
    assertEquals("openai-compatible: READY", commands.run("verify", emptyList()))

    commands.run("set", listOf("openai.apiKey=wrong"))
    assertEquals("openai-compatible: AUTH_REQUIRED\nGET ${server.baseUrl}/v1/models failed with HTTP 401", commands.run("verify", emptyList()))

    server.stop()
    assertEquals("openai-compatible: ERROR\nGET ${server.baseUrl}/v1/models failed: ConnectException", commands.run("verify", emptyList()))
  }
}
