/*
 * Describes a serializable request asking one collector for up to maxItems context items in a
 * chosen mode. The companion factories each fix the mode, and a missing mode falls back to SERVED.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.context

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.jetbrains.annotations.ApiStatus

@Serializable
@ApiStatus.Internal
data class NesContextRequest(
  @SerialName("collectorId")
  val collectorId: String,
  @SerialName("maxItems")
  val maxItems: Int,
  @SerialName("mode")
  val mode: NesContextRequestMode = NesContextRequestMode.SERVED,
) {
  init {
    // Any construction with a negative maxItems throws IllegalArgumentException, while zero is
    // accepted.
    require(maxItems >= 0) { "maxItems must be non-negative" }
  }

  companion object {
    fun served(collectorId: String, maxItems: Int) =
      NesContextRequest(collectorId, maxItems, NesContextRequestMode.SERVED)

    fun shadow(collectorId: String, maxItems: Int) =
      NesContextRequest(collectorId, maxItems, NesContextRequestMode.SHADOW)

    fun both(collectorId: String, maxItems: Int) =
      NesContextRequest(collectorId, maxItems, NesContextRequestMode.BOTH)
  }
}
