package com.intellij.ml.llm.nextEdits.agents.backend.context.semantic

/**
 * Cache key scoped to the active document context and the inputs that affect semantic lookup.
 */
internal data class UsageSearchCacheKey(
  val currentFilePath: String,
  val currentFileTypeName: String,
  val resolvedTargets: List<String>,
  val lexicalTerms: List<String>,
)
