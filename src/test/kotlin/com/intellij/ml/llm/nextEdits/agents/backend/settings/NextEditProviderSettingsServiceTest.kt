/*
 * Checks what the `engine` command reports, namely the selected provider, the temporal history
 * profile and whether granular tracking is on: first for the default jetbrains provider, then
 * after selecting openai-compatible and setting a Sweep model, whose schema asks for granular
 * history.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.settings

import com.intellij.ml.llm.nextEdits.agents.backend.ExampleProject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class NextEditProviderSettingsServiceTest {
  @Test
  fun `the engine gets granular history only for a schema that asks for it, and hears of every change`() {
    val commands = ExampleProject().commands
    assertEquals("selected provider: jetbrains (JETBRAINS)\ntemporal history profile: CoarseOnly\ngranular activity tracking: false",
                 commands.run("engine", emptyList()))

    commands.run("select", listOf("openai-compatible"))
    // Given a setting, `engine` stores it first, then reports that settings were updated before
    // showing the new state.
    assertEquals("Set openai.model\nsettings updated: true\nselected provider: openai-compatible (OPENAI_COMPATIBLE)\n" +
                 "temporal history profile: CoarsePlusGranular\ngranular activity tracking: true",
                 commands.run("engine", listOf("openai.model=sweep-next-edit")))
  }
}
