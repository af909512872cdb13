/*
 * Records one packing decision for a context item: its section, kind, estimated token count and
 * optional source collector, serialized by kotlinx.serialization under fixed names.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.schema.contextPacking

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
@Serializable
data class NesContextPackingDecision(
  @SerialName("itemId") val itemId: String,
  @SerialName("section") val section: NesContextPackingSection,
  @SerialName("itemKind") val itemKind: String,
  @SerialName("estimatedTokens") val estimatedTokens: Int,
  @SerialName("collectorId") val collectorId: String? = null,
  @SerialName("omissionReason") val omissionReason: NesContextPackingOmissionReason? = null
)
