/*
 * Orders usage hits by ascending filePriority, so lower values sort first.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.context.semantic

private class NesFilePriorityComparator : Comparator<UsageHitDescriptor> {
  override fun compare(a: UsageHitDescriptor, b: UsageHitDescriptor): Int =
    compareValues(a.filePriority, b.filePriority)
}
