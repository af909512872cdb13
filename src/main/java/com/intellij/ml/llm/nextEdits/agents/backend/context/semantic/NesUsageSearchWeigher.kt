/*
 * Weighs cached usage search results by their own weight, clamped to Int.MAX_VALUE so the Long
 * fits Caffeine's Int.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.context.semantic

import com.github.benmanes.caffeine.cache.Weigher

internal object NesUsageSearchWeigher : Weigher<UsageSearchCacheKey, UsageSearchResult> {
  override fun weigh(key: UsageSearchCacheKey, value: UsageSearchResult): Int =
    value.weight().coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
}
