/*
 * Defines the fill-in-the-middle marker strings for CodeGeeX prompts, with no extra stop tokens.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.schema.prompts.fim

internal object CodeGeeXMarkers : FimMarkers(
  fimPrefix = "<|code_prefix|>",
  fimMiddle = "<|code_middle|>",
  fimSuffix = "<|code_suffix|>",
)
