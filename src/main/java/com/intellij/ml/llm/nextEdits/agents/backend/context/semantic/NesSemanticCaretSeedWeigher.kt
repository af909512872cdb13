/*
 * Gives Caffeine each caret seed's own weight, ignoring the key, clamped to Int.MAX_VALUE because
 * weigh must return an Int.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.context.semantic

import com.github.benmanes.caffeine.cache.Weigher

internal object NesSemanticCaretSeedWeigher : Weigher<NesSemanticSeedKey, NesSemanticCaretSeed> {
  override fun weigh(key: NesSemanticSeedKey, value: NesSemanticCaretSeed): Int {
    return value.weight().coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
  }
}
