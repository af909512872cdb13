/*
 * Serializable mode of a context request, where NesContextRequest defaults to SERVED.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.context

import kotlinx.serialization.Serializable
import org.jetbrains.annotations.ApiStatus

@Serializable
@ApiStatus.Internal
enum class NesContextRequestMode {
  SERVED,
  SHADOW,
  BOTH,
}
