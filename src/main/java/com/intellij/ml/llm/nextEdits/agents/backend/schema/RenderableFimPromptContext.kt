/*
 * Renderable context that can also carry a completion suffix, which is null by default.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.schema

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
interface RenderableFimPromptContext : RenderablePromptContext {
  val completionSuffix: String?
    get() = null
}
