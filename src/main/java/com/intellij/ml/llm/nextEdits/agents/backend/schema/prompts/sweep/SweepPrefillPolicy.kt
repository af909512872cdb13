/*
 * Lists the prefill modes that a Sweep prompt profile can pick.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.schema.prompts.sweep

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
enum class SweepPrefillPolicy {
  NONE,
  TOKEN_BOUNDARY,
}
