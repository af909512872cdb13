/*
 * Schema over renderable contexts that declares its own stop tokens, an empty list unless
 * overridden.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.schema

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
interface RenderablePromptSchema<ModelOutput : Any, Context : RenderablePromptContext> : PromptSchema<ModelOutput, Context> {
  val stopTokens: List<String> get() = emptyList()
}
