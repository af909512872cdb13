/*
 * Describes a model family, its support status and the patterns that recognise it.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.settings

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
data class NextEditOpenAiModelRoutingEntry(
  val familyId: String,
  val displayName: String,
  val support: NextEditOpenAiModelRoutingSupport,
  private val patterns: List<Regex>,
) {
  /**
   * This is true when any pattern occurs anywhere in the name; an empty pattern list never
   * matches.
   */
  fun matches(modelName: String): Boolean {
    return patterns.any { pattern -> pattern.containsMatchIn(modelName) }
  }
}
