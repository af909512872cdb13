/*
 * Angle-bracket FIM markers, shared by the StarCoder and Mellum schemas.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.schema.prompts.fim

internal object StarcoderMarkers : FimMarkers(
  fimPrefix = "<fim_prefix>",
  fimMiddle = "<fim_middle>",
  fimSuffix = "<fim_suffix>"
)
