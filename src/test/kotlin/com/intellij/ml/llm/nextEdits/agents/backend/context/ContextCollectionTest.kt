/*
 * Runs the example project's `suggest` command with one context input at a time (an older file
 * version, a caret near other files' symbols, an open bracket, visited places, clipboard and popup
 * items) and checks two results of each call: the prompt text the server received and the printed
 * collection report. Prompt sections are found by their markers, such as `<recent_changes>` and
 * the `<|file_sep|>` headers, and report lines have the form `  name: STATUS, kept/found items`.
 * Within a test, every call goes through the same ContextProject, so model switches, recorded
 * visits and document edits made by one call are seen by the next.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.context

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.LocalFileSystem
import kotlin.io.path.createTempFile
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** What each context source adds to Sweep's prompt, and what the collection report says of it. */
class ContextCollectionTest {
  /**
   * Every `suggest` and `useModel` call in a test goes through this project and the server it
   * started.
   */
  private val project = ContextProject()

  @Test
  fun `the edit since the older version reaches the prompt`() {
    val appBefore = createTempFile().apply { writeText(ContextProject.APP.replace("  val message = greeter.greet(2)\n", "")) }
    // Caret 6:18 is at the end of `  println(message` (17 characters, column counted from 1), and
    // `--before` passes the temp file as the file's earlier text.
    val (_, prompt) = project.suggest("src/App.kt", "6:18", "--before", appBefore.toString())
    // substringAfter and substringBefore return the whole prompt when a marker is missing, so a
    // missing block leaves the whole prompt in `changes`.
    val changes = prompt.substringAfter("<recent_changes>\n").substringBefore("</recent_changes>")
    assertTrue(changes.startsWith("<|file_sep|>src/App.kt:"), prompt)
    // The original side holds the surrounding lines without the inserted one; the updated side
    // below holds them with it in between.
    assertTrue(changes.substringAfter("original:").substringBefore("updated:").contains("  val greeter = Greeter(\"world\")\n  println(message\n"), prompt)
    assertTrue(changes.substringAfter("updated:").contains("  val greeter = Greeter(\"world\")\n  val message = greeter.greet(2)\n  println(message\n"), prompt)
    assertTrue(prompt.contains("- TEXT_INSERTED in src/App.kt @ line 5\n"), prompt)
  }

  @Test
  fun `an import-only edit stays out of the recent changes`() {
    // The older version has an import and a blank line after the package line, so the current file
    // differs from it only by a deletion.
    val reportBefore = createTempFile().apply { writeText(ContextProject.REPORT.replace("package demo\n", "package demo\n\nimport kotlin.math.max\n")) }
    val (_, prompt) = project.suggest("src/Report.kt", "4:10", "--before", reportBefore.toString())
    // The deletion is still listed as an event, but it produces no `<recent_changes>` block at
    // all.
    assertTrue(prompt.contains("- TEXT_DELETED in src/Report.kt @ line 3\n"), prompt)
    assertFalse(prompt.contains("<recent_changes>"), prompt)
  }

  @Test
  fun `the definition and a usage from other files reach the prompt`() {
    // Caret 5:26 falls inside `greet` in `greeter.greet(2)`: `  val message = ` is 16 characters
    // and `greeter.` 8 more, so `greet` spans columns 25 to 29.
    val (output, prompt) = project.suggest("src/App.kt", "5:26")

    // Greeter.kt, where greet is declared, is shown from its blank second line on, without its
    // package line; Report.kt, which calls greet, is shown from its first line.
    assertTrue(prompt.contains("<|file_sep|>src/Greeter.kt\n\nclass Greeter(private val name: String) {\n  fun greet(times: Int): String {"), prompt)
    assertTrue(prompt.contains("<|file_sep|>src/Report.kt\npackage demo\n\nfun report(greeter: Greeter) {\n  val text = greeter.greet(1)"), prompt)
    // The usage source found one item and kept it.
    assertTrue(output.contains("  definitions: SUCCESS, ") && output.contains("  usages: SUCCESS, 1/1 items"), output)
  }

  @Test
  fun `definitions and usages of files shortened since they were found are skipped`() {
    // A first run lets the sources find their items in Greeter.kt and Report.kt before those
    // documents change.
    project.suggest("src/App.kt", "5:26")
    for (path in listOf("src/Greeter.kt", "src/Report.kt")) {
      // The edit goes to the document the IDE holds, not to the file on disk.
      val document = FileDocumentManager.getInstance().getDocument(LocalFileSystem.getInstance().findFileByNioPath(project.dir.resolve(path))!!)!!
      // Each document is cut to its package line, so what was found in it no longer fits.
      document.replaceString(0, document.textLength, "package demo\n")
    }
    val (output, _) = project.suggest("src/App.kt", "5:26")
    // Both sources still succeed but keep none of their items: 0 of the 1 usage.
    assertTrue(output.contains("  definitions: SUCCESS, 0/") && output.contains("  usages: SUCCESS, 0/1 items"), output)
  }

  @Test
  fun `the closest error reaches the prompt`() {
    val (output, prompt) = project.suggest("src/App.kt", "8:3")

    // The diagnostic names the line of the open bracket and quotes that line.
    assertTrue(prompt.contains("<|file_sep|>diagnostics\n[ERROR] Unmatched '(' at line 6:\n  println(message\n"), prompt)
    assertTrue(output.contains("  diagnostics: SUCCESS, 1/1 items"), output)
  }

  @Test
  fun `visited places reach the prompt as recent chunks, locations and retrieval`() {
    val (output, prompt) = project.suggest("src/App.kt", "8:3", "--visited", "src/Notes.kt:4")

    // Splitting on the Notes.kt header with its package line gives at least three parts only if
    // that text occurs at least twice in the prompt.
    assertTrue(prompt.split("<|file_sep|>src/Notes.kt\npackage demo\n").size >= 3, output + prompt)
    // Recent chunks kept 1 of 5 items and recent locations 1 of 2.
    assertTrue(output.contains("  recent_file_chunks: SUCCESS, 1/5 items") && output.contains("  recent_locations: SUCCESS, 1/2 items"), output)

    // An empty schema id leaves the schema to follow from the model name, which for zeta-2 gives
    // zed.zeta-2 as the routing tests show.
    project.useModel("zeta-2", "")
    val (zetaOutput, zetaPrompt) = project.suggest("src/App.kt", "8:3")
    // This schema heads files with `<filename>` instead of `<|file_sep|>`; Notes.kt still appears
    // although this call passes no `--visited`.
    assertTrue(zetaPrompt.contains("<filename>src/Notes.kt\npackage demo\n"), zetaPrompt)
    assertTrue(zetaOutput.contains("  retrieval: SUCCESS, 1/"), zetaOutput)
  }

  @Test
  fun `clipboard text reaches the prompt only when allowed, popup items always`() {
    // The clipboard source reads this system property; the finally below clears it even when
    // `suggest` throws, so the second call runs without it.
    System.setProperty("llm.nextEdit.context.allowClipboard", "true")
    val (_, prompt) = try {
      // `--lookup` lists popup items, and the prompt marks the first one as selected.
      project.suggest("src/App.kt", "7:23", "--clipboard", "val total = 42", "--lookup", "length,lines,lowercase")
    }
    finally {
      System.clearProperty("llm.nextEdit.context.allowClipboard")
    }
    assertTrue(prompt.contains("<|file_sep|>clipboard\nval total = 42\n"), prompt)
    assertTrue(prompt.contains("<|file_sep|>lookup\nselected: length\nlength\nlines\nlowercase\n"), prompt)

    // Same caret and clipboard text, now with the property cleared and no lookup items.
    val (output, promptWithoutClipboard) = project.suggest("src/App.kt", "7:23", "--clipboard", "val total = 42")
    assertFalse(promptWithoutClipboard.contains("val total = 42"), promptWithoutClipboard)
    // The clipboard source still reports its one item but keeps none of it.
    assertTrue(output.contains("  clipboard: SUCCESS, 0/1 items"), output)
  }
}
