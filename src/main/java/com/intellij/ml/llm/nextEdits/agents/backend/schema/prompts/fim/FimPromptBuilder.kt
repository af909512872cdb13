/*
 * Turns a FimContext into a prompt string plus an optional second string; markerStopTokens
 * defaults to an empty list.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.schema.prompts.fim

internal fun interface FimPromptBuilder {
  operator fun invoke(context: NesPromptSchemaFim.FimContext): Pair<String, String?>

  val markerStopTokens: List<String>
    get() = emptyList()
}
