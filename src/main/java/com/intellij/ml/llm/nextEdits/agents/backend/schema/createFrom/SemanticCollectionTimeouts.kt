package com.intellij.ml.llm.nextEdits.agents.backend.schema.createFrom

import org.jetbrains.annotations.ApiStatus
import kotlin.time.Duration

/**
 * Per-collector and total time limits for one semantic collection pass.
 */
@ApiStatus.Internal
data class SemanticCollectionTimeouts(
    val perCollector: Duration,
    val total: Duration,
)
