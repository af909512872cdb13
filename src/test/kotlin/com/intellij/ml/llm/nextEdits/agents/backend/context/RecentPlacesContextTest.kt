package com.intellij.ml.llm.nextEdits.agents.backend.context

import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RecentPlacesContextTest {
  private val project = ContextProject()

  @Test
  fun `visited places reach the prompt as recent chunks, locations and retrieval`() {
    val (output, prompt) = project.suggest("src/App.kt", "8:3", "--visited", "src/Notes.kt:4")

    assertTrue(prompt.split("<|file_sep|>src/Notes.kt\npackage demo\n").size >= 3, output + prompt)
    assertTrue(output.contains("  recent_file_chunks: SUCCESS, 1/5 items") && output.contains("  recent_locations: SUCCESS, 1/2 items"), output)

    project.useModel("zeta-2", "")
    val (zetaOutput, zetaPrompt) = project.suggest("src/App.kt", "8:3")
    assertTrue(zetaPrompt.contains("<filename>src/Notes.kt\npackage demo\n"), zetaPrompt)
    assertTrue(zetaOutput.contains("  retrieval: SUCCESS, 1/"), zetaOutput)
  }
}
