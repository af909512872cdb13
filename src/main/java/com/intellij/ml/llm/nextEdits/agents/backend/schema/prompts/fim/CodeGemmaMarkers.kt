/*
 * Defines the CodeGemma fill-in-the-middle markers and adds a file separator token to stopTokens.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.schema.prompts.fim

internal object CodeGemmaMarkers : FimMarkers(
  fimPrefix = "<|fim_prefix|>",
  fimMiddle = "<|fim_middle|>",
  fimSuffix = "<|fim_suffix|>",
  extraStopTokens = listOf("<|file_separator|>"),
)
