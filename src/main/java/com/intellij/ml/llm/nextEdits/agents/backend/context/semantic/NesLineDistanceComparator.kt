/*
 * Breaks ties left by a previous comparator by the Levenshtein distance from the current line text
 * to each hit's matched line, so closer lines sort first.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.context.semantic

import com.intellij.util.text.EditDistance

private class NesLineDistanceComparator(
  private val previous: Comparator<UsageHitDescriptor>,
  private val currentLineText: String,
) : Comparator<UsageHitDescriptor> {
  override fun compare(a: UsageHitDescriptor, b: UsageHitDescriptor): Int {
    val previousCompare = previous.compare(a, b)
    if (previousCompare != 0) return previousCompare

    // Distances are recomputed on every comparison rather than cached per hit.
    val lineDistanceA = EditDistance.levenshtein(currentLineText, a.matchedLineText, true)
    val lineDistanceB = EditDistance.levenshtein(currentLineText, b.matchedLineText, true)
    return compareValues(lineDistanceA, lineDistanceB)
  }
}
