/*
 * Checks the openai-compatible provider when no `openai.baseUrl` is stored and the model is
 * assigned through a third-party provider entry, the `core.Ollama.*` settings. Both `verify` and
 * `suggest` then use that entry's URL and key: with a wrong key both fail, and after only the key
 * is changed both succeed.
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

class ThirdPartyAssignmentSuggestionTest {
  private val server = StandInLlmServer.start(models = listOf("qwen2.5-coder"), apiKey = "secret")
  private val commands = ExampleProject("src/Calc.kt" to CALC).commands

  @AfterEach
  fun stopServer() = server.stop()

  @Test
  fun `with no base URL the assigned model answers through its third-party provider`() {
    commands.run("select", listOf("openai-compatible"))
    // The model id carries the provider's name as a prefix before the slash.
    commands.run("set", listOf("core.Ollama.url=${server.baseUrl}/v1", "core.Ollama.apiKey=wrong",
                               "openai.providerId=Ollama", "openai.modelId=Ollama/qwen2.5-coder:7b"))
    // Verification reaches the entry's URL and is refused with the wrong key.
    assertEquals("openai-compatible: AUTH_REQUIRED\nGET ${server.baseUrl}/v1/models failed with HTTP 401", commands.run("verify", emptyList()))
    val failure = commands.run("suggest", listOf("src/Calc.kt", "4:20"))
    // The suggest failure names both the provider entry and the assigned model id.
    assertTrue("Third-party completion request failed: Ollama (Ollama/qwen2.5-coder:7b)" in failure, failure)

    // Only the key changes; the assignment stays the same.
    commands.run("set", listOf("core.Ollama.apiKey=secret"))
    assertEquals("openai-compatible: READY", commands.run("verify", emptyList()))
    val output = commands.run("suggest", listOf("src/Calc.kt", "4:20"))
    assertTrue(output.endsWith(CALC_COMPLETED), output)
  }
}
