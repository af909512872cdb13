package com.intellij.ml.llm.nextEdits.common

import org.jetbrains.annotations.ApiStatus

/** What made the host ask for a next-edit suggestion. */
@ApiStatus.Internal
enum class NextEditTriggerReason {
  TYPING,
  REMOVAL,
  LOOKUP_ITEM_SELECTED,
  INLINE_COMPLETION_SELECTED,
  NEXT_EDIT_SELECTED,
  /** Explicitly requested by the user. */
  DIRECT_CALL,
  IDE_ACTION,
}
