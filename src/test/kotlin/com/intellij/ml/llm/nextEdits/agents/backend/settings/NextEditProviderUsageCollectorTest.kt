/*
 * Checks that each provider selection logs one provider_selected event naming the provider's kind,
 * as read back through the `stats` command.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.settings

import com.intellij.ml.llm.nextEdits.agents.backend.ExampleProject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class NextEditProviderUsageCollectorTest {
  @Test
  fun `choosing a provider logs provider_selected with its kind`() {
    val commands = ExampleProject().commands
    // Opening the project logs no events.
    assertEquals("No events logged", commands.run("stats", emptyList()))

    commands.run("select", listOf("openai-compatible"))
    // The flag makes mistral available before it is selected; the property is left set.
    System.setProperty("llm.nextEdit.mistral.enabled", "true")
    commands.run("select", listOf("mistral"))
    assertEquals("ai.completion.provider.state v3: provider_selected provider_kind=OPENAI_COMPATIBLE\n" +
                 "ai.completion.provider.state v3: provider_selected provider_kind=MISTRAL",
                 commands.run("stats", emptyList()))
  }
}
