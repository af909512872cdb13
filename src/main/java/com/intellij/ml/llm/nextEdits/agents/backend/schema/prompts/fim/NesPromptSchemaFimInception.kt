/*
 * Returns the prefix and the suffix as two separate strings of the pair, with no marker tokens
 * inserted.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.schema.prompts.fim

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
object NesPromptSchemaFimInception : NesPromptSchemaFim(
  id = "inception.mercury.fim",
  promptBuilder = { context ->
    context.prefixWithEditablePrefix to context.editableSuffixWithSuffix
  }
)
