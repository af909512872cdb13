package com.intellij.ml.llm.nextEdits.agents.backend.schema.createFrom

import org.jetbrains.annotations.ApiStatus
import kotlin.time.Duration

/**
 * The private constructor means instances come only from inside this class.
 */
@ApiStatus.Internal
internal data class SemanticCollectionTimeouts private constructor(
    val perCollector: Duration,
    val total: Duration,
)
