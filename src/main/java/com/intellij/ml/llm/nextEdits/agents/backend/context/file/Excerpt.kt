package com.intellij.ml.llm.nextEdits.agents.backend.context.file

import kotlinx.serialization.Serializable

/**
 * Four offsets into one text; nothing here checks that they are ordered or within bounds.
 */
@Serializable
data class Excerpt(
  val contextStartOffset: Int,
  val editableStartOffset: Int,
  val editableEndOffset: Int,
  val contextEndOffset: Int
)
