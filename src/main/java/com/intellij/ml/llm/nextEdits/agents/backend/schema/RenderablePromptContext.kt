/*
 * Context that carries a ready prompt string and stop tokens, with an empty list by default.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.schema

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
interface RenderablePromptContext : PromptContext {
  val prompt: String
  val stopTokens: List<String> get() = emptyList()
}
