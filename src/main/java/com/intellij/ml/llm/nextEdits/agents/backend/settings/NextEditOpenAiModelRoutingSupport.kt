/*
 * Two-state marker, IMPLEMENTED or NOT_IMPLEMENTED, for OpenAI model routing support.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.settings

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
enum class NextEditOpenAiModelRoutingSupport {
  IMPLEMENTED,
  NOT_IMPLEMENTED
}
