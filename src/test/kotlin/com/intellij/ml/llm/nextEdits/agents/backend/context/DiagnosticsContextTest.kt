package com.intellij.ml.llm.nextEdits.agents.backend.context

import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DiagnosticsContextTest {
  private val project = ContextProject()

  @Test
  fun `the closest error reaches the prompt`() {
    val (output, prompt) = project.suggest("src/App.kt", "8:3")

    assertTrue(prompt.contains("<|file_sep|>diagnostics\n[ERROR] Unmatched '(' at line 6:\n  println(message\n"), prompt)
    assertTrue(output.contains("  diagnostics: SUCCESS, 1/1 items"), output)
  }
}
