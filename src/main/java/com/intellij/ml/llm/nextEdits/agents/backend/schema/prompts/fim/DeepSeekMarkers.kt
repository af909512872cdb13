/*
 * Defines the DeepSeek fill-in-the-middle markers, overriding all three defaults without extra
 * stop tokens.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.schema.prompts.fim

internal object DeepSeekMarkers : FimMarkers(
  fimPrefix = "<｜fim▁begin｜>",
  fimMiddle = "<｜fim▁hole｜>",
  fimSuffix = "<｜fim▁end｜>",
)
