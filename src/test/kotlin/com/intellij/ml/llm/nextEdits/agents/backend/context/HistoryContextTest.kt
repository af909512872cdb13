package com.intellij.ml.llm.nextEdits.agents.backend.context

import kotlin.io.path.createTempFile
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class HistoryContextTest {
  @Test
  fun `the edit since the older version reaches the prompt, an import-only edit does not`() {
    val appBefore = createTempFile().apply { writeText(ContextProject.APP.replace("  val message = greeter.greet(2)\n", "")) }
    val (_, prompt) = ContextProject().suggest("src/App.kt", "6:18", "--before", appBefore.toString())
    val changes = prompt.substringAfter("<recent_changes>\n").substringBefore("</recent_changes>")
    assertTrue(changes.startsWith("<|file_sep|>src/App.kt:"), prompt)
    assertTrue(changes.substringAfter("original:").substringBefore("updated:").contains("  val greeter = Greeter(\"world\")\n  println(message\n"), prompt)
    assertTrue(changes.substringAfter("updated:").contains("  val greeter = Greeter(\"world\")\n  val message = greeter.greet(2)\n  println(message\n"), prompt)
    assertTrue(prompt.contains("- TEXT_INSERTED in src/App.kt @ line 5\n"), prompt)

    val reportBefore = createTempFile().apply { writeText(ContextProject.REPORT.replace("package demo\n", "package demo\n\nimport kotlin.math.max\n")) }
    val (_, importPrompt) = ContextProject().suggest("src/Report.kt", "4:10", "--before", reportBefore.toString())
    assertTrue(importPrompt.contains("- TEXT_DELETED in src/Report.kt @ line 3\n"), importPrompt)
    assertFalse(importPrompt.contains("<recent_changes>"), importPrompt)
  }
}
