package com.intellij.ml.llm.nextEdits.agents.backend.context

import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DefinitionsAndUsagesContextTest {
  private val project = ContextProject()

  @Test
  fun `the definition and a usage from other files reach the prompt`() {
    val (output, prompt) = project.suggest("src/App.kt", "5:26")

    assertTrue(prompt.contains("<|file_sep|>src/Greeter.kt\n\nclass Greeter(private val name: String) {\n  fun greet(times: Int): String {"), prompt)
    assertTrue(prompt.contains("<|file_sep|>src/Report.kt\npackage demo\n\nfun report(greeter: Greeter) {\n  val text = greeter.greet(1)"), prompt)
    assertTrue(output.contains("  definitions: SUCCESS, ") && output.contains("  usages: SUCCESS, 1/1 items"), output)
  }
}
