/*
 * Groups the range-selection strategies for an excerpt's editable region and its surrounding
 * context with a limit on the length of the current line.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.schema.createFrom

import com.intellij.ml.llm.nextEdits.agents.backend.context.file.ExcerptRangeSelectionStrategy
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
data class NesSchemaExcerptSpec(
  val editableRegionSelectionStrategy: ExcerptRangeSelectionStrategy,
  val contextSelectionStrategy: ExcerptRangeSelectionStrategy,
  val currentLineLengthLimit: Int,
)
