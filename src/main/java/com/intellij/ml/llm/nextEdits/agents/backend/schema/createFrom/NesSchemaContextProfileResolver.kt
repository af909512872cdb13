/*
 * Resolves context profiles from a model name. The name is trimmed, a blank name gives null, and
 * otherwise the trimmed name is routed through NextEditOpenAiModelRouting. The routed model's
 * schema then resolves the profile, again from the trimmed name. Both methods follow this path:
 * one returns the full schema context profile, the other the warmup collection profile.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.schema.createFrom

import com.intellij.ml.llm.nextEdits.agents.backend.context.NesContextCollectionProfile
import com.intellij.ml.llm.nextEdits.agents.backend.settings.NextEditOpenAiModelRouting
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
object NesSchemaContextProfileResolver {
  fun resolveContextProfile(modelName: String): NesSchemaContextProfile? {
    val normalizedModelName = modelName.trim()
    if (normalizedModelName.isBlank()) {
      return null
    }
    return NextEditOpenAiModelRouting.routeModel(normalizedModelName).schema.resolveContextProfile(normalizedModelName)
  }

  fun resolveWarmupProfile(modelName: String): NesContextCollectionProfile? {
    val normalizedModelName = modelName.trim()
    if (normalizedModelName.isBlank()) {
      return null
    }
    return NextEditOpenAiModelRouting.routeModel(normalizedModelName).schema.resolveWarmupProfile(normalizedModelName)
  }
}
