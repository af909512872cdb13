/*
 * Serializable summary of one context-packing run: the token limit, the estimated token count of
 * what was chosen, and separate decision lists for kept and omitted items.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.schema.contextPacking

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
@Serializable
data class NesContextPackingReport(
  @SerialName("maxTokenCount") val maxTokenCount: Int,
  @SerialName("estimatedSelectedTokens") val estimatedSelectedTokens: Int,
  @SerialName("selectedItems") val selectedItems: List<NesContextPackingDecision>,
  @SerialName("omittedItems") val omittedItems: List<NesContextPackingDecision>,
)
