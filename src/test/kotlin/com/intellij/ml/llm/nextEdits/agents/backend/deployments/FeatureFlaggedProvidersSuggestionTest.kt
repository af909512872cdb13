/*
 * Checks the three flag-gated providers, each reaching the StandInLlmServer at its own endpoint
 * and completing CALC the same way. The flags and the inception and deepseek URLs are set as
 * system properties while the instance is built, before any command runs; mistral gets its address
 * from a stored setting instead. suggestThrough selects a provider, confirms that it has no client
 * and reports NOT_CONFIGURED, stores the given settings and then expects CALC_COMPLETED at the end
 * of the output. The server is stopped after each test.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.deployments

import com.intellij.ml.llm.nextEdits.agents.backend.ExampleProject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.llm.StandInLlmServer

class FeatureFlaggedProvidersSuggestionTest {
  /**
   * Requests must carry this key; the DeepSeek test stores a different one and gets AUTH_REQUIRED.
   */
  private val server = StandInLlmServer.start(apiKey = "secret")
  private val commands = ExampleProject("src/Calc.kt" to CALC).commands

  init {
    // The `mercury` flag and URL properties govern the provider selected as `inception`.
    for (provider in listOf("mercury", "mistral", "deepseek")) System.setProperty("llm.nextEdit.$provider.enabled", "true")
    System.setProperty("llm.nextEdit.mercury.url", server.baseUrl)
    System.setProperty("llm.nextEdit.deepseek.url", server.baseUrl)
  }

  @AfterEach
  fun stopServer() = server.stop()

  /**
   * settings are `key=value` strings passed to `set` as they are, after the unconfigured state has
   * been checked.
   */
  private fun suggestThrough(providerId: String, vararg settings: String): String {
    commands.run("select", listOf(providerId))
    assertEquals("No client for provider $providerId", commands.run("suggest", listOf("src/Calc.kt", "4:20")))
    assertEquals("$providerId: NOT_CONFIGURED", commands.run("status", emptyList()))
    commands.run("set", settings.toList())
    val output = commands.run("suggest", listOf("src/Calc.kt", "4:20"))
    assertTrue(output.endsWith(CALC_COMPLETED), output)
    return output
  }

  @Test
  fun `Mercury edits through the edit endpoint, and through FIM in FIM mode`() {
    val edit = suggestThrough("inception", "mercury.apiKey=secret")
    // The default mode posts to the edit endpoint.
    assertTrue("model call finished: 127.0.0.1/v1/edit/completions" in edit, edit)
    // FIM mode changes only the endpoint; the completed text stays the same.
    commands.run("set", listOf("mercury.mode=FIM"))
    val fim = commands.run("suggest", listOf("src/Calc.kt", "4:20"))
    assertTrue("model call finished: 127.0.0.1/v1/fim/completions" in fim && fim.endsWith(CALC_COMPLETED), fim)
  }

  @Test
  fun `Mistral completes through Codestral FIM at the configured address`() {
    val output = suggestThrough("mistral", "mistral.apiKey=secret", "mistral.baseUrl=${server.baseUrl}", "mistral.model=codestral-latest")
    assertTrue("model call finished: 127.0.0.1/v1/fim/completions" in output, output)
  }

  @Test
  fun `DeepSeek completes through its beta completions endpoint`() {
    val output = suggestThrough("deepseek", "deepseek.apiKey=secret")
    assertTrue("model call finished: 127.0.0.1/beta/completions" in output, output)
    // Only verify is checked with the wrong key; it reports AUTH_REQUIRED first.
    commands.run("set", listOf("deepseek.apiKey=wrong"))
    assertTrue(commands.run("verify", emptyList()).startsWith("deepseek: AUTH_REQUIRED"))
  }
}
