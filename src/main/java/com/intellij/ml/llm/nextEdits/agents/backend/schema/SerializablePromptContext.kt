/*
 * Marks a prompt context that also exposes its contents as one string.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.schema

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
interface SerializablePromptContext : PromptContext {
  val serializedContext: String
}
