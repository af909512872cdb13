/*
 * Checks how each prompt template turns the model's streamed answer into edit text, and two
 * helpers that build what is sent. Zeta and Zeta 2 stop at their end markers and drop cursor
 * markers, Zeta 2.1 replaces the text between marker tags, Sweep stops at the next file separator
 * and computes a prefill, and Mercury strips code fences. Streams are built with flowOf and joined
 * back into one string by text().
 */
package com.intellij.ml.llm.nextEdits.agents.backend.schema.prompts

import com.intellij.ml.llm.nextEdits.agents.backend.schema.prompts.mercury.NesMercuryPromptTemplate
import com.intellij.ml.llm.nextEdits.agents.backend.schema.prompts.sweep.SweepPromptTemplate
import com.intellij.ml.llm.nextEdits.agents.backend.schema.prompts.zeta.Zeta21MarkerCodec
import com.intellij.ml.llm.nextEdits.agents.backend.schema.prompts.zeta.Zeta2PromptTemplate
import com.intellij.ml.llm.nextEdits.agents.backend.schema.prompts.zeta.ZetaPromptTemplate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ModelOutputParsingTest {
  /**
   * Collects every chunk in order and joins them with nothing in between.
   */
  private fun Flow<String>.text() = runBlocking { toList().joinToString("") }

  @Test
  fun `Zeta outputs end at the region's end marker without cursor markers or fences`() {
    // Gives `ab\nc`: the cursor marker between a and b is removed, and the newline before the end
    // marker goes with everything after it.
    val zeta = ZetaPromptTemplate.parseOutput(flowOf("a<|user_cursor_is_here|>b\n", "c\n<|editable_region_end|>\n```", "later\n"))
    assertEquals("ab\nc", zeta.text())
    // Zeta 2 ends at `>>>>>>> UPDATED`, so the `later` chunk is dropped as well.
    val zeta2 = Zeta2PromptTemplate.parseOutput(flowOf("x<|user_cursor|>\n", "y\n>>>>>>> UPDATED\n", "later\n"))
    assertEquals("x\ny", zeta2.text())
  }

  @Test
  fun `Zeta 2_1 marker blocks replace the blocks between the first and last tag`() {
    val codec = Zeta21MarkerCodec()
    val old = "fun a() {\n  call(\n}\n"
    // Offset 17 is just after `call(`: `fun a() {\n` is 10 characters and `  call(` 7 more, so the
    // cursor tag goes there, with the whole region between marker_1 and marker_2.
    assertEquals("<|marker_1|>fun a() {\n  call(<|user_cursor|>\n}\n<|marker_2|>", codec.renderEditable(old, 17))
    // Text between marker_1 and marker_2 replaces the old blocks between them, here the whole
    // region.
    assertEquals("fun a() {\n  call(x)\n}\n", codec.applyMarkerSpan(old, "<|marker_1|>fun a() {\n  call(x)\n}\n<|marker_2|>"))
    // Opening and closing on the same marker spans no block, so old comes back unchanged.
    assertEquals(old, codec.applyMarkerSpan(old, "<|marker_1|>ignored<|marker_1|>"))
    // An opening tag without a closing one is rejected with IllegalArgumentException.
    assertThrows<IllegalArgumentException> { codec.applyMarkerSpan(old, "<|marker_1|>fun a() {}") }
  }

  @Test
  fun `Sweep output stops at the next file separator and the prefill drops the word being typed`() {
    // The answer is cut at `<|file_sep|>` although the separator arrives inside the second chunk.
    assertEquals("val x = 1", SweepPromptTemplate.parseOutput(flowOf("val x", " = 1<|file_sep|>other")).text())
    // With the caret at 6, the end of `val fo`, the partial word `fo` and the space before it are
    // dropped.
    assertEquals("val", SweepPromptTemplate.computePrefill("val fo", 6))
    // A caret at 3, the end of `val`, leaves an empty prefill, since `val` itself is the word
    // being typed.
    assertEquals("", SweepPromptTemplate.computePrefill("val", 3))
  }

  @Test
  fun `Mercury drops a code fence on the first and last line only`() {
    // Only the opening fence line and the final fence line are removed; the inner fence stays.
    assertEquals("a\n```\nb", NesMercuryPromptTemplate.parsePromptOutput("```kotlin\na\n```\nb\n```"))
    // Text without a fence passes through unchanged.
    assertEquals("plain", NesMercuryPromptTemplate.parsePromptOutput("plain"))
  }
}
