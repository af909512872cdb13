/*
 * Pairs a history list, whose items are NesObservedEvents, with a list of context items of any
 * type.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.schema.createFrom

import com.intellij.ml.llm.nextEdits.agents.backend.context.NesObservedEvents
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
data class PackedSchemaInputs<History : NesObservedEvents, ContextItem>(
    val history: List<History>,
    val context: List<ContextItem>,
)
