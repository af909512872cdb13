package com.intellij.ml.llm.nextEdits.agents.backend.context.semantic

/**
 * Cached usage-search result carrying metadata provider lookup needs to distinguish real misses
 * from requests that asked for lexical fallback without being allowed to trigger it.
 */
internal data class UsageSearchResult(
  val hits: List<UsageHitDescriptor>,
  val lexicalFallbackAttempted: Boolean,
) {
  /**
   * A result that attempted lexical fallback and found nothing is never cached.
   */
  fun isCacheable(): Boolean {
    return !lexicalFallbackAttempted || hits.isNotEmpty()
  }

  /**
   * When fallback is allowed, an empty result only serves if fallback was already tried.
   */
  fun canServe(allowLexicalFallback: Boolean): Boolean {
    return isCacheable() && (!allowLexicalFallback || lexicalFallbackAttempted || hits.isNotEmpty())
  }

  fun weight(): Long {
    return hits.sumOf { it.weight() } + 2L * Long.SIZE_BYTES
  }
}
