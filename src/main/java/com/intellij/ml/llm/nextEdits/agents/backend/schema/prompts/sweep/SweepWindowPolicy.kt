/*
 * Line counts for the editable window and the surrounding file context, which defaults to 150
 * lines on each side.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.schema.prompts.sweep

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
data class SweepWindowPolicy(
  val editableLinesBefore: Int,
  val editableLinesAfter: Int,
  val fileContextLinesBefore: Int = 150,
  val fileContextLinesAfter: Int = 150,
)
