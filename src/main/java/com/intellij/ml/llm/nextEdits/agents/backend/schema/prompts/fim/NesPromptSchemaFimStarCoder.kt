/*
 * Defines the StarCoder fill-in-the-middle schema. SpmTemplate builds its prompt with the
 * StarCoder markers, suffix first, and returns no separate suffix. The OpenAI config names the
 * schema, reuses the shared token budget and matches StarCoder and StarCoder2 names.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.schema.prompts.fim

import com.intellij.ml.llm.nextEdits.agents.backend.schema.openai.NesOpenAiModelMatcher
import com.intellij.ml.llm.nextEdits.agents.backend.schema.openai.NesOpenAiSchemaConfig
import com.intellij.ml.llm.nextEdits.agents.backend.schema.openai.NesOpenAiTokenBudgetPolicy
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
object NesPromptSchemaFimStarCoder : NesPromptSchemaFim(
  id = "fim.starcoder",
  promptBuilder = SpmTemplate(StarcoderMarkers)
),
                                     NesOpenAiSchemaConfig {

  override val openAiDisplayName: String = "(fim) StarCoder"
  override val openAiTokenBudgetPolicy: NesOpenAiTokenBudgetPolicy = defaultTokenBudgetPolicy
  /**
   * starcoder2-15b matches, because a word boundary falls between the 2 and the hyphen.
   * starcoderbase does not match.
   */
  override val openAiModelMatchers: List<NesOpenAiModelMatcher> = listOf(
    modelMatcher("starcoder", "StarCoder / StarCoder2", "\\bstarcoder(?:2)?\\b")
  )
}
