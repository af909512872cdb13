/*
 * A data class that pairs a collector's id, source kind and privacy class with the suspend
 * function that builds its context items from an environment and a request.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.context.semantic

import com.intellij.ml.llm.nextEdits.agents.backend.context.NesContextItem
import com.intellij.ml.llm.nextEdits.agents.backend.context.NesContextPrivacyClass
import com.intellij.ml.llm.nextEdits.agents.backend.context.NesContextRequest
import com.intellij.ml.llm.nextEdits.agents.backend.context.NesContextSourceKind

internal data class NesContextCollectorDescriptor(
  val collectorId: String,
  val sourceKind: NesContextSourceKind,
  val privacyClass: NesContextPrivacyClass,
  val collect: suspend (NesContextCollectorEnvironment, NesContextRequest) -> List<NesContextItem>,
)
