/*
 * Holds a serializable list of context requests and rejects any list where two requests share a
 * collector id, at construction.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.context

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.jetbrains.annotations.ApiStatus

/**
 * Describes the context collectors that should be requested; collector ids must be unique.
 */
@ApiStatus.Internal
@Serializable
data class NesContextCollectionProfile(
  @SerialName("requests")
  val requests: List<NesContextRequest> = emptyList(),
) {
  init {
    // Counts requests per collectorId and keeps the ids seen more than once; ids [a, b, a] give
    // {a}.
    val duplicateIds = requests.groupingBy { it.collectorId }
      .eachCount()
      .filterValues { count -> count > 1 }
      .keys
    // Throws IllegalArgumentException that names the repeated ids.
    require(duplicateIds.isEmpty()) {
      "Duplicate context collector ids are not allowed: $duplicateIds"
    }
  }

  fun hasRequests(): Boolean = requests.isNotEmpty()

  companion object {
    fun of(vararg requests: NesContextRequest): NesContextCollectionProfile {
      return NesContextCollectionProfile(requests = requests.toList())
    }
  }
}
