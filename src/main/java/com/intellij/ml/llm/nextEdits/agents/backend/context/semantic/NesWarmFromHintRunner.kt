/*
 * Binds a service and a hint so that invoking the object later calls warmFromHint with that hint.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.context.semantic

import com.intellij.ml.llm.nextEdits.backend.history.SemanticWarmupHint

private class NesWarmFromHintRunner(
  private val service: NesNearCaretSemanticContextService,
  private val hint: SemanticWarmupHint,
) {
  suspend operator fun invoke() {
    service.warmFromHint(hint)
  }
}
