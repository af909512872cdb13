/*
 * Checks which providers are offered for a project and which status a provider reports from its
 * stored settings. Status comes from settings alone here: a base URL on port 1 of the local host
 * is enough to move it from NOT_CONFIGURED to AUTH_REQUIRED, and adding a key makes it READY.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.deployments

import com.intellij.ml.llm.nextEdits.agents.backend.ExampleProject
import com.intellij.ml.llm.nextEdits.backend.provider.agent.NesAgentSelector
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ProviderSelectionTest {
  private val example = ExampleProject()

  @Test
  fun `feature flags decide which providers are offered`() {
    // With no flag set, openai-compatible is the only provider offered.
    assertEquals(listOf("openai-compatible"), NesAgentSelector.getAvailableProviders(example.project).map { it.id })

    val flags = listOf("llm.nextEdit.mercury.enabled", "llm.nextEdit.mistral.enabled", "llm.nextEdit.deepseek.enabled")
    // The flags are read again on the next call; the finally clears them even when the check
    // fails.
    flags.forEach { System.setProperty(it, "true") }
    try {
      // Flagged providers come first, in this order, ahead of openai-compatible.
      assertEquals(
        listOf("inception", "mistral", "deepseek", "openai-compatible"),
        NesAgentSelector.getAvailableProviders(example.project).map { it.id },
      )
    }
    finally {
      flags.forEach(System::clearProperty)
    }
  }

  @Test
  fun `offline status follows the stored base URL and key`() {
    val commands = example.commands
    // A fresh project starts on the jetbrains provider, which is not configured.
    assertEquals("jetbrains: NOT_CONFIGURED", commands.run("status", emptyList()))

    commands.run("select", listOf("openai-compatible"))
    commands.run("set", listOf("openai.baseUrl=http://127.0.0.1:1/v1"))
    assertEquals("openai-compatible: AUTH_REQUIRED", commands.run("status", emptyList()))

    commands.run("set", listOf("openai.apiKey=secret"))
    assertEquals("openai-compatible: READY", commands.run("status", emptyList()))
  }
}
