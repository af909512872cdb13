/*
 * Checks NextEditOpenAiModelRouting.routeModel, which maps a model name to a prompt schema and may
 * report the family entry it matched, and resolveConfiguredOpenAiSchema, which picks between a
 * stored schema id and that routing.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.settings

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class NextEditOpenAiModelRoutingTest {
  /**
   * Compares only the routed schema's id.
   */
  private fun schemaFor(model: String): String = NextEditOpenAiModelRouting.routeModel(model).schema.id

  @Test
  fun `model names pick their family's schema`() {
    // A family name matches inside longer names: with an owner prefix, a version suffix or a tag
    // after a colon.
    assertEquals("zed.zeta", schemaFor("zed-industries/zeta"))
    assertEquals("zed.zeta-2", schemaFor("zeta-2"))
    assertEquals("zed.zeta2.1", schemaFor("zeta2.1"))
    assertEquals("sweepai.next-edit", schemaFor("sweep-next-edit-v2"))
    assertEquals("fim.qwen", schemaFor("qwen2.5-coder:7b"))
    assertEquals("fim.deepseek", schemaFor("deepseek-coder"))
    assertEquals("fim.starcoder", schemaFor("starcoder2"))
    assertEquals("fim.codegeex", schemaFor("codegeex4-all-9b"))
    assertEquals("fim.codegemma", schemaFor("codegemma-7b"))
    assertEquals("fim.mellum", schemaFor("mellum"))
  }

  @Test
  fun `unknown names fall back, naming a known but unsupported family`() {
    // qwen3-coder matches an entry marked NOT_IMPLEMENTED; the schema comes from fallbackSchemaId,
    // and the entry is still returned.
    val qwen3 = NextEditOpenAiModelRouting.routeModel("qwen3-coder:30b", fallbackSchemaId = "fim.qwen")
    assertEquals("fim.qwen", qwen3.schema.id)
    assertEquals(NextEditOpenAiModelRoutingSupport.NOT_IMPLEMENTED, qwen3.matchedEntry?.support)

    // A blank name matches no entry and gets NextEditOpenAiPromptSchemas.DEFAULT.
    val unknown = NextEditOpenAiModelRouting.routeModel("  ")
    assertEquals(NextEditOpenAiPromptSchemas.DEFAULT.id, unknown.schema.id)
    assertNull(unknown.matchedEntry)
  }

  @Test
  fun `a stored schema id wins over routing, and an unknown one means Zeta`() {
    // A known stored id is used whatever the model name.
    assertEquals("fim.starcoder", resolveConfiguredOpenAiSchema("fim.starcoder", "zeta-2").id)
    // An empty stored id falls back to routing the model name.
    assertEquals("zed.zeta-2", resolveConfiguredOpenAiSchema("", "zeta-2").id)
    // An unknown stored id gives zed.zeta even though zeta-2 would route to zed.zeta-2.
    assertEquals("zed.zeta", resolveConfiguredOpenAiSchema("no.such.schema", "zeta-2").id)
  }
}
