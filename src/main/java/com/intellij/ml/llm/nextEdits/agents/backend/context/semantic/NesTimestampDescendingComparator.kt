/*
 * Breaks ties left by a previous comparator by timestamp, newest first, because b is compared
 * before a.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.context.semantic

private class NesTimestampDescendingComparator(
  private val previous: Comparator<UsageHitDescriptor>,
) : Comparator<UsageHitDescriptor> {
  override fun compare(a: UsageHitDescriptor, b: UsageHitDescriptor): Int {
    val previousCompare = previous.compare(a, b)
    if (previousCompare != 0) return previousCompare
    return compareValues(b.timestamp, a.timestamp)
  }
}
