/*
 * Defines the CodeGemma fill-in-the-middle schema. SpmTemplate builds its prompt with the
 * CodeGemma markers, suffix first, and returns no separate suffix. The OpenAI config names the
 * schema, reuses the shared default token budget and matches CodeGemma model names regardless of
 * case.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.schema.prompts.fim

import com.intellij.ml.llm.nextEdits.agents.backend.schema.openai.NesOpenAiModelMatcher
import com.intellij.ml.llm.nextEdits.agents.backend.schema.openai.NesOpenAiSchemaConfig
import com.intellij.ml.llm.nextEdits.agents.backend.schema.openai.NesOpenAiTokenBudgetPolicy
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
object NesPromptSchemaFimCodeGemma : NesPromptSchemaFim(
  id = "fim.codegemma",
  promptBuilder = SpmTemplate(CodeGemmaMarkers)
),
                                     NesOpenAiSchemaConfig {

  override val openAiDisplayName: String = "(fim) CodeGemma"
  override val openAiTokenBudgetPolicy: NesOpenAiTokenBudgetPolicy = defaultTokenBudgetPolicy
  /**
   * Matches any word that starts with codegemma, such as codegemma-7b-it or CodeGemma-2b.
   */
  override val openAiModelMatchers: List<NesOpenAiModelMatcher> = listOf(
    modelMatcher("codegemma", "CodeGemma", "\\bcodegemma(?:[-_\\w.]+)?\\b")
  )
}
