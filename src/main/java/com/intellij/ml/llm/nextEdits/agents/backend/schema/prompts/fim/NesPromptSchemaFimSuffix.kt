/*
 * Defines a generic FIM schema that sends only the prefix text, with no markers and no suffix. It
 * overrides no model matchers, so the default from NesOpenAiSchemaConfig applies, while the name
 * and token budget are set here.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.schema.prompts.fim

import com.intellij.ml.llm.nextEdits.agents.backend.schema.openai.NesOpenAiSchemaConfig
import com.intellij.ml.llm.nextEdits.agents.backend.schema.openai.NesOpenAiTokenBudgetPolicy
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
object NesPromptSchemaFimSuffix : NesPromptSchemaFim(
  id = "fim.generic",
  promptBuilder = { context ->
    context.prefixWithEditablePrefix to null
  }
),
                                  NesOpenAiSchemaConfig {

  override val openAiDisplayName: String = "(fim) Generic"
  override val openAiTokenBudgetPolicy: NesOpenAiTokenBudgetPolicy = defaultTokenBudgetPolicy
}
