/*
 * Supplies what a rewrite prompt needs: file path, start line, surrounding prefix and suffix, and
 * an editable region joined from its two halves.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.schema

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
interface NesRewritePromptContext : PromptContext {
  val filepath: String
  val lineNumberStart: Int
  val editableRegionPrefix: String
  val editableRegionSuffix: String
  val prefix: String
  val suffix: String
  val editableRegion
    get() = editableRegionPrefix + editableRegionSuffix
}
