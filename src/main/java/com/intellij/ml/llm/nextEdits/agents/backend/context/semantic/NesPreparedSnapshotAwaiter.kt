/*
 * Wraps a deferred prepared snapshot; invoking it suspends until the snapshot is ready, rethrowing
 * any failure.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.context.semantic

import kotlinx.coroutines.Deferred

private class NesPreparedSnapshotAwaiter(private val deferred: Deferred<PreparedSemanticSnapshot>) {
  suspend operator fun invoke(): PreparedSemanticSnapshot = deferred.await()
}
