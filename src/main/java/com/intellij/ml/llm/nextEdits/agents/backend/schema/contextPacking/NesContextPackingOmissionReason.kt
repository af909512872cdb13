/*
 * Serializable set of reasons a context-packing candidate was left out of the packed input.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.schema.contextPacking

import kotlinx.serialization.Serializable
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
@Serializable
enum class NesContextPackingOmissionReason {
  ITEM_TOKEN_CAP,
  SECTION_ITEM_CAP,
  TOTAL_BUDGET,
}
