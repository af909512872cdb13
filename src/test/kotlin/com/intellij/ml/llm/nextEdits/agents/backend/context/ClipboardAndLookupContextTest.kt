package com.intellij.ml.llm.nextEdits.agents.backend.context

import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ClipboardAndLookupContextTest {
  private val project = ContextProject()

  @Test
  fun `clipboard text reaches the prompt only when allowed, popup items always`() {
    System.setProperty("llm.nextEdit.context.allowClipboard", "true")
    val (_, prompt) = project.suggest("src/App.kt", "7:23", "--clipboard", "val total = 42", "--lookup", "length,lines,lowercase")
    assertTrue(prompt.contains("<|file_sep|>clipboard\nval total = 42\n"), prompt)
    assertTrue(prompt.contains("<|file_sep|>lookup\nselected: length\nlength\nlines\nlowercase\n"), prompt)

    System.clearProperty("llm.nextEdit.context.allowClipboard")
    val (output, promptWithoutClipboard) = project.suggest("src/App.kt", "7:23", "--clipboard", "val total = 42", "--lookup", "length")
    assertFalse(promptWithoutClipboard.contains("val total = 42"), promptWithoutClipboard)
    assertTrue(output.contains("  clipboard: SUCCESS, 0/1 items"), output)
  }
}
