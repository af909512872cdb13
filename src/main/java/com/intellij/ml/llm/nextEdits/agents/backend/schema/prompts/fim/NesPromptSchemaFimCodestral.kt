/*
 * Sends the prefix and the suffix as two separate strings of the pair, without adding any marker
 * tokens.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.schema.prompts.fim

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
object NesPromptSchemaFimCodestral : NesPromptSchemaFim(
  id = "fim.codestral",
  promptBuilder = { context ->
    context.prefixWithEditablePrefix to context.editableSuffixWithSuffix
  }
)
