/*
 * Holds the four text pieces that fillExcerpt reads around the caret for an Excerpt.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.context.file

import kotlinx.serialization.Serializable

@Serializable
data class ExcerptContent(
  val prefix: String,
  val editablePrefix: String,
  val editableSuffix: String,
  val suffix: String
)
