/*
 * Defines the Qwen fill-in-the-middle schema. SpmTemplate builds its prompt with the pipe-style
 * Qwen markers, suffix first, and returns no separate suffix. The OpenAI config names the schema,
 * reuses the shared token budget and matches CodeQwen and Qwen2.5-Coder names.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.schema.prompts.fim

import com.intellij.ml.llm.nextEdits.agents.backend.schema.openai.NesOpenAiModelMatcher
import com.intellij.ml.llm.nextEdits.agents.backend.schema.openai.NesOpenAiSchemaConfig
import com.intellij.ml.llm.nextEdits.agents.backend.schema.openai.NesOpenAiTokenBudgetPolicy
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
object NesPromptSchemaFimQwen : NesPromptSchemaFim(
  id = "fim.qwen",
  promptBuilder = SpmTemplate(QwenLikeMarkers)
),
                                NesOpenAiSchemaConfig {

  override val openAiDisplayName: String = "(fim) Qwen"
  override val openAiTokenBudgetPolicy: NesOpenAiTokenBudgetPolicy = defaultTokenBudgetPolicy
  /**
   * codeqwen1.5 and qwen2.5-coder-7b-instruct match. A plain qwen2.5 does not, because the -coder
   * part is required.
   */
  override val openAiModelMatchers: List<NesOpenAiModelMatcher> = listOf(
    modelMatcher(
      "qwen-fim", "Qwen FIM (CodeQwen / Qwen2.5-Coder)",
      "\\bcodeqwen(?:1\\.5)?\\b", "\\bqwen2(?:\\.5)?-coder(?:[-_\\w.]*)?\\b"
    )
  )
}
