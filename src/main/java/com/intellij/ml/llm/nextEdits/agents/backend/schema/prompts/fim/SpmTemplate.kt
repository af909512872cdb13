package com.intellij.ml.llm.nextEdits.agents.backend.schema.prompts.fim

/**
 * Suffix-Prefix-Middle FIM template: the suffix comes first, then the prefix, then the middle marker.
 */
internal class SpmTemplate(val markers: FimMarkers) : FimPromptBuilder {

  /**
   * Stop tokens come from the markers, so generation halts if the model echoes one.
   */
  override val markerStopTokens: List<String> get() = markers.stopTokens

  override fun invoke(context: NesPromptSchemaFim.FimContext): Pair<String, String?> {
    // Order is suffix marker, suffix text, prefix marker, prefix text, middle marker; the model
    // writes the middle after the last marker.
    val prompt = listOf(
      markers.fimSuffix,
      context.editableSuffixWithSuffix,
      markers.fimPrefix,
      context.prefixWithEditablePrefix,
      markers.fimMiddle
    ).joinToString(separator = "")
    // The whole prompt goes in the first field, so the second is always null.
    return prompt to null
  }
}
