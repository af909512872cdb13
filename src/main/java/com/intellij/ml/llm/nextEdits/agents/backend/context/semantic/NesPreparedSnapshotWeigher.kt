/*
 * Gives Caffeine each prepared snapshot's own weight, ignoring the key, clamped to Int.MAX_VALUE
 * because weigh must return an Int.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.context.semantic

import com.github.benmanes.caffeine.cache.Weigher

internal object NesPreparedSnapshotWeigher : Weigher<NesSemanticSeedKey, PreparedSemanticSnapshot> {
  override fun weigh(key: NesSemanticSeedKey, value: PreparedSemanticSnapshot): Int {
    return value.weight().coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
  }
}
