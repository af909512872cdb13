/*
 * Checks the next-edit suggestion filters against one four-line editable region with empty
 * surrounding context. The deletion and backtick filters are called directly, and the
 * postprocessing pipeline is run once with the deletion flag off and once with it on.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.suggestion

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SuggestionFiltersTest {
  /**
   * The first code line is the function header. The leading comment line is not code, so dropping
   * only that line must still pass.
   */
  private val region = "// header\nfun a() {\n  b()\n}\n"
  private val window = NesRewriteWindow(contextBefore = "", editableRegion = region, contextAfter = "")

  private fun deletionFilterAccepts(suggestion: String) = runBlocking { DeletionAtEditableRangeStartFilter.accepts(suggestion, window) }

  @Test
  fun `suggestions that lose the region's first code lines are rejected`() {
    assertTrue(deletionFilterAccepts("fun a() {\n  b()\n  c()\n}\n"), "only a comment line was dropped")
    assertFalse(deletionFilterAccepts("  b()\n}\n"), "the function header was dropped")
    assertTrue(deletionFilterAccepts("// header\nfun a(x: Int) {\n  b(x)\n}\n"), "an ordinary rewrite")
  }

  @Test
  fun `a suggestion may not open or close a markdown fence`() = runBlocking {
    assertFalse(ExtraBackticksSuggestionFilter.accepts("fun a() {}\n```", window))
    assertFalse(ExtraBackticksSuggestionFilter.accepts("```kotlin\nfun a() {}", window))
    // Backticks inside a string literal, away from the suggestion's start and end, are accepted.
    assertTrue(ExtraBackticksSuggestionFilter.accepts("val s = \"```x```\"", window))
  }

  @Test
  fun `the deletion filter runs only while its registry flag is on`() = runBlocking {
    System.setProperty("llm.nextEdit.filter.deletion.at.editable.region.start", "false")
    // Both calls pass the same suggestion, which drops the header. With the flag off, the pipeline
    // returns it unchanged. With the flag on, the deletion filter turns it into null.
    assertEquals("  b()\n}\n", NesRewritePostprocessingPipeline.postprocess("  b()\n}\n", window))
    System.setProperty("llm.nextEdit.filter.deletion.at.editable.region.start", "true")
    assertEquals(null, NesRewritePostprocessingPipeline.postprocess("  b()\n}\n", window))
  }
}
