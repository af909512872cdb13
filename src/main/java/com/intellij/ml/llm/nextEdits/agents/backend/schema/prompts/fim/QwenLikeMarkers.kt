/*
 * Pipe-delimited FIM marker tokens, used by the Qwen schema's SpmTemplate.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.schema.prompts.fim

internal object QwenLikeMarkers : FimMarkers(
  fimPrefix = "<|fim_prefix|>",
  fimMiddle = "<|fim_middle|>",
  fimSuffix = "<|fim_suffix|>"
)
