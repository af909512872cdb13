/*
 * Turns a trigger reason into a wait budget, a choice of whether to wait for fresh data and a
 * choice of whether inline lexical fallback is allowed.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.context.semantic

import com.intellij.ml.llm.nextEdits.common.NextEditTriggerReason
import com.intellij.ml.llm.nextEdits.common.NextEditTriggerReason.*

internal data class SemanticRequestPolicy(
  val waitBudgetMs: Long,
  val waitForFreshData: Boolean,
  val allowInlineLexicalFallback: Boolean
) {
  companion object {
    /**
     * Any trigger not listed here gets the same values as typing.
     */
    fun forTrigger(triggerReason: NextEditTriggerReason): SemanticRequestPolicy = when (triggerReason) {
      // Selections do not wait for fresh data, unlike every other branch.
      INLINE_COMPLETION_SELECTED, NEXT_EDIT_SELECTED -> SemanticRequestPolicy(
        waitBudgetMs = SELECTION_WAIT_BUDGET_MS,
        waitForFreshData = false,
        allowInlineLexicalFallback = false
      )
      TYPING, REMOVAL, LOOKUP_ITEM_SELECTED -> SemanticRequestPolicy(
        waitBudgetMs = TYPING_WAIT_BUDGET_MS,
        waitForFreshData = true,
        allowInlineLexicalFallback = false
      )
      // Direct calls and IDE actions are the only branch that allows inline lexical fallback.
      DIRECT_CALL, IDE_ACTION -> SemanticRequestPolicy(
        waitBudgetMs = DIRECT_WAIT_BUDGET_MS,
        waitForFreshData = true,
        allowInlineLexicalFallback = true
      )
      else -> SemanticRequestPolicy(
        waitBudgetMs = TYPING_WAIT_BUDGET_MS,
        waitForFreshData = true,
        allowInlineLexicalFallback = false
      )
    }
  }
}
