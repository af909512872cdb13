package com.intellij.ml.llm.nextEdits.agents.backend.schema.contextPacking

import kotlinx.serialization.Serializable
import org.jetbrains.annotations.ApiStatus

/**
 * Groups agent-input items for context-packing budgets and diagnostics.
 */
@ApiStatus.Internal
@Serializable
enum class NesContextPackingSection {
  /**
   * Serialized by name, so renaming a section breaks decoding of stored diagnostics.
   */
  HISTORY,
  CONTEXT,
}
