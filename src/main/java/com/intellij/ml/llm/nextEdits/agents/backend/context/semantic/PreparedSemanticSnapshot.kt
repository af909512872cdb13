/*
 * Holds collected definition and usage hits and whether a lexical fallback was tried.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.context.semantic

internal data class PreparedSemanticSnapshot(
  val definitions: List<DefinitionHitDescriptor>,
  val usages: List<UsageHitDescriptor>,
  val lexicalFallbackAttempted: Boolean,
) {
  /**
   * Sums all hit weights plus a fixed 32.
   */
  fun weight(): Long = definitions.sumOf(DefinitionHitDescriptor::weight) +
                       usages.sumOf(UsageHitDescriptor::weight) +
                       32L
}
