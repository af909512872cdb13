/*
 * Splits text into the region the model may rewrite and the context around it; `of` takes the
 * prefix and suffix from a prompt context.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.suggestion

import com.intellij.ml.llm.nextEdits.agents.backend.schema.NesRewritePromptContext
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
data class NesRewriteWindow(val contextBefore: String, val editableRegion: String, val contextAfter: String) {
  companion object {
    fun of(rewriteContext: NesRewritePromptContext) = NesRewriteWindow(rewriteContext.prefix, rewriteContext.editableRegion, rewriteContext.suffix)
  }
}
