/*
 * Describes a model family by id and display name, and recognizes model names by regex.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.schema.openai

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
data class NesOpenAiModelMatcher(
  val familyId: String,
  val displayName: String,
  private val patterns: List<Regex>,
) {
  /**
   * True when any pattern finds a match anywhere in the name; an empty list matches nothing.
   */
  fun matches(modelName: String): Boolean = patterns.any { it.containsMatchIn(modelName) }
}
