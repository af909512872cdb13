package com.intellij.ml.llm.nextEdits.agents.backend.schema

/**
 * Tuning limits for picking alternative regions; the shown code never reads them.
 */
private const val LINES_BEFORE_TARGET = 2
private const val TARGET_WINDOW_LINES = 6
private const val MINIMUM_DISTANCE_FROM_CARET = 10
private const val MAX_TOKEN_OCCURRENCES = 5
