package com.intellij.ml.llm.nextEdits.agents.backend.settings

import com.intellij.ml.llm.nextEdits.agents.example.ExampleCommands
import com.intellij.ml.llm.nextEdits.agents.example.ExampleHost
import kotlin.io.path.createTempDirectory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class NextEditProviderSettingsServiceTest {
  companion object {
    init {
      System.setProperty("idea.config.path", createTempDirectory("config").toString())
    }
  }

  @Test
  fun `the engine gets granular history only for a schema that asks for it, and hears of every change`() {
    val commands = ExampleCommands(ExampleHost.openProject(createTempDirectory("project").toString()))
    assertEquals("selected provider: jetbrains (JETBRAINS)\ntemporal history profile: CoarseOnly\ngranular activity tracking: false",
                 commands.run("engine", emptyList()))

    commands.run("select", listOf("openai-compatible"))
    assertEquals("Set openai.model\nsettings updated: true\nselected provider: openai-compatible (OPENAI_COMPATIBLE)\n" +
                 "temporal history profile: CoarsePlusGranular\ngranular activity tracking: true",
                 commands.run("engine", listOf("openai.model=sweep-next-edit")))
  }
}
