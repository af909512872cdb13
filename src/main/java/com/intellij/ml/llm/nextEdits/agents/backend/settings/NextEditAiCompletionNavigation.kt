/*
 * Opens the inline completion page in the given settings dialog. Returns false when settings is
 * null or has no InlineCompletionConfigurable, and true once that page is selected.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.settings

import com.intellij.codeInsight.inline.completion.options.InlineCompletionConfigurable
import com.intellij.openapi.options.ex.Settings
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
internal object NextEditAiCompletionNavigation {
  fun selectInlineCompletionSettings(settings: Settings?): Boolean {
    val configurable = settings?.find(InlineCompletionConfigurable::class.java) ?: return false
    settings.select(configurable)
    return true
  }
}
