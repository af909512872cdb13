/*
 * Defines the OpenAI-side settings of a schema. Implementers must give a display name and a token
 * budget policy. Model matchers, request defaults and the context profile lookup fall back to an
 * empty list, stock defaults and null. The warmup profile is built from the context profile, so a
 * class that keeps the null lookup also gets a null warmup profile.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.schema.openai

import com.intellij.ml.llm.nextEdits.agents.backend.context.NesContextCollectionProfile
import com.intellij.ml.llm.nextEdits.agents.backend.context.semantic.filterCollectorIds
import com.intellij.ml.llm.nextEdits.agents.backend.schema.createFrom.NesSchemaContextProfile
import com.intellij.ml.llm.nextEdits.backend.diagnostics.NextEditSemanticCollectorKind
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
interface NesOpenAiSchemaConfig {
  val openAiDisplayName: String
  val openAiModelMatchers: List<NesOpenAiModelMatcher> get() = emptyList()
  val openAiRequestDefaults: NesOpenAiRequestDefaults get() = NesOpenAiRequestDefaults()
  val openAiTokenBudgetPolicy: NesOpenAiTokenBudgetPolicy
  fun resolveContextProfile(modelName: String): NesSchemaContextProfile? = null
  /**
   * Returns null when there is no context profile, or no definition or usage
   * requests left after filtering.
   */
  fun resolveWarmupProfile(modelName: String): NesContextCollectionProfile? {
    val profile = resolveContextProfile(modelName) ?: return null
    val semanticProfile = profile.semantic
    // Uses the collection plan's served profile when there is one, else the plain collection
    // profile, and keeps only the definition and usage collectors.
    return (semanticProfile.collectionPlan?.servedProfile ?: semanticProfile.collectionProfile)
      .filterCollectorIds(
        setOf(
          NextEditSemanticCollectorKind.DEFINITIONS.collectorId,
          NextEditSemanticCollectorKind.USAGES.collectorId,
        )
      )
      .takeIf { it.hasRequests() }
  }
}
