/*
 * Defines the DeepSeek fill-in-the-middle schema. SpmTemplate builds its prompt with the DeepSeek
 * markers, suffix first, and returns no separate suffix. The OpenAI config names the schema,
 * reuses the shared default token budget and matches DeepSeek model names regardless of case.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.schema.prompts.fim

import com.intellij.ml.llm.nextEdits.agents.backend.schema.openai.NesOpenAiModelMatcher
import com.intellij.ml.llm.nextEdits.agents.backend.schema.openai.NesOpenAiSchemaConfig
import com.intellij.ml.llm.nextEdits.agents.backend.schema.openai.NesOpenAiTokenBudgetPolicy
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
object NesPromptSchemaFimDeepSeek : NesPromptSchemaFim(
  id = "fim.deepseek",
  promptBuilder = SpmTemplate(DeepSeekMarkers)
),
                                    NesOpenAiSchemaConfig {

  override val openAiDisplayName: String = "(fim) DeepSeek"
  override val openAiTokenBudgetPolicy: NesOpenAiTokenBudgetPolicy = defaultTokenBudgetPolicy
  /**
   * deepseek-coder-6.7b matches, because a word boundary falls before the hyphen that follows
   * coder. deepseek-v3 also matches on deepseek alone.
   */
  override val openAiModelMatchers: List<NesOpenAiModelMatcher> = listOf(
    modelMatcher("deepseek-coder", "DeepSeek Coder", "\\bdeepseek(?:-coder)?\\b")
  )
}
