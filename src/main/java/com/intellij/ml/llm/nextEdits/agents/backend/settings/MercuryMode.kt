/*
 * A serializable choice between two modes, each paired with its string id.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.settings

import kotlinx.serialization.Serializable
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
@Serializable
enum class MercuryMode(val id: String) {
  EDIT("edit"),
  FIM("fim");
}
