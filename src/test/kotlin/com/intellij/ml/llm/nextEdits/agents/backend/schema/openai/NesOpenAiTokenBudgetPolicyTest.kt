package com.intellij.ml.llm.nextEdits.agents.backend.schema.openai

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class NesOpenAiTokenBudgetPolicyTest {
  @Test
  fun `defaults give the schema's output and what the context leaves for the prompt`() {
    // With nothing configured, the prompt gets the schema's cap and the output gets the schema's
    // limit.
    assertEquals(NesOpenAiResolvedTokenBudget(4096, 2048, 128), NesOpenAiTokenBudgetPolicy(4096, 2048, 128).resolve(null, null))
    // Zeta's 500-token prompt cap is raised to the 1024-token floor.
    assertEquals(NesOpenAiResolvedTokenBudget(4096, 1024, 512), NesOpenAiTokenBudgetPolicy(4096, 500, 512).resolve(null, null))
  }

  @Test
  fun `configured values are clamped so the floors survive`() {
    val policy = NesOpenAiTokenBudgetPolicy(4096, 4096, 512)
    // The output may be lowered but not raised above the schema's limit.
    assertEquals(256, policy.resolve(null, 256).maxOutputTokens)
    // A configured 5000 is cut back to the schema's 512.
    assertEquals(512, policy.resolve(null, 5000).maxOutputTokens)
    // A tiny context is raised to 1152 tokens: 1024 for the prompt and 128 for the output.
    assertEquals(NesOpenAiResolvedTokenBudget(1152, 1024, 128), policy.resolve(100, null))
  }
}
