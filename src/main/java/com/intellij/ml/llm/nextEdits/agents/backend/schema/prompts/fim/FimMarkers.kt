/*
 * Holds the prefix, middle and suffix markers of a fill-in-the-middle prompt, defaulting to
 * angle-bracket tags. stopTokens places any extra tokens before the three markers and builds a new
 * list on each call.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.schema.prompts.fim

internal open class FimMarkers(
  val fimPrefix: String = "<fim_prefix>",
  val fimMiddle: String = "<fim_middle>",
  val fimSuffix: String = "<fim_suffix>",
  val extraStopTokens: List<String> = emptyList(),
) {
  val stopTokens: List<String>
    get() = extraStopTokens + listOf(fimPrefix, fimSuffix, fimMiddle)
}
