/*
 * Defines the CodeGeeX fill-in-the-middle schema. SpmTemplate builds its prompt with the CodeGeeX
 * markers, suffix first, and returns no separate suffix. The OpenAI config names the schema,
 * reuses the shared default token budget and matches CodeGeeX model names regardless of case.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.schema.prompts.fim

import com.intellij.ml.llm.nextEdits.agents.backend.schema.openai.NesOpenAiModelMatcher
import com.intellij.ml.llm.nextEdits.agents.backend.schema.openai.NesOpenAiSchemaConfig
import com.intellij.ml.llm.nextEdits.agents.backend.schema.openai.NesOpenAiTokenBudgetPolicy
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
object NesPromptSchemaFimCodeGeeX : NesPromptSchemaFim(
  id = "fim.codegeex",
  promptBuilder = SpmTemplate(CodeGeeXMarkers)
),
                                    NesOpenAiSchemaConfig {

  override val openAiDisplayName: String = "(fim) CodeGeeX"
  override val openAiTokenBudgetPolicy: NesOpenAiTokenBudgetPolicy = defaultTokenBudgetPolicy
  /**
   * Matches any word that starts with codegeex, such as codegeex4-all-9b. Case is ignored, so
   * CodeGeeX4 matches too.
   */
  override val openAiModelMatchers: List<NesOpenAiModelMatcher> = listOf(
    modelMatcher("codegeex", "CodeGeeX4", "\\bcodegeex(?:[-_\\w.]+)?\\b")
  )
}
