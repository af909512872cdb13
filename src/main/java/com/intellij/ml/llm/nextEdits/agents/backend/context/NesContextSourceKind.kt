/*
 * Serializable set of context source kinds, which kotlinx.serialization writes by constant name
 * because none has a SerialName.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.context

import kotlinx.serialization.Serializable
import org.jetbrains.annotations.ApiStatus

@Serializable
@ApiStatus.Internal
enum class NesContextSourceKind {
  RECENT_FILE,
  RECENT_LOCATION,
  PSI_DEFINITION,
  PSI_USAGE,
  CLIPBOARD,
  LOOKUP,
  RETRIEVAL,
  DIAGNOSTIC,
  FILE_CONTEXT,
  INTERNAL,
}
