package com.intellij.ml.llm.nextEdits.agents.backend.deployments

import com.intellij.ml.llm.nextEdits.agents.example.ExampleCommands
import com.intellij.ml.llm.nextEdits.agents.example.ExampleHost
import com.intellij.ml.llm.nextEdits.backend.provider.agent.NesAgentSelector
import java.nio.file.Path
import kotlin.io.path.createTempDirectory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ProviderSelectionTest {
  private val projectDir: Path = createTempDirectory("project")

  companion object {
    init {
      System.setProperty("idea.config.path", createTempDirectory("config").toString())
    }
  }

  @Test
  fun `feature flags decide which providers are offered`() {
    val project = ExampleHost.openProject(projectDir.toString())
    assertEquals(listOf("openai-compatible"), NesAgentSelector.getAvailableProviders(project).map { it.id })

    val flags = listOf("llm.nextEdit.mercury.enabled", "llm.nextEdit.mistral.enabled", "llm.nextEdit.deepseek.enabled")
    flags.forEach { System.setProperty(it, "true") }
    try {
      assertEquals(
        listOf("inception", "mistral", "deepseek", "openai-compatible"),
        NesAgentSelector.getAvailableProviders(project).map { it.id },
      )
    }
    finally {
      flags.forEach(System::clearProperty)
    }
  }

  @Test
  fun `offline status follows the stored base URL and key`() {
    val commands = ExampleCommands(ExampleHost.openProject(projectDir.toString()))
    assertEquals("jetbrains: NOT_CONFIGURED", commands.run("status", emptyList()))

    commands.run("select", listOf("openai-compatible"))
    commands.run("set", listOf("openai.baseUrl=http://127.0.0.1:1/v1"))
    assertEquals("openai-compatible: AUTH_REQUIRED", commands.run("status", emptyList()))

    commands.run("set", listOf("openai.apiKey=secret"))
    assertEquals("openai-compatible: READY", commands.run("status", emptyList()))
  }
}
