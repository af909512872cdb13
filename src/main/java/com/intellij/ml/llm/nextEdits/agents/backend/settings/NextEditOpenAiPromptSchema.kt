/*
 * Contract for a prompt schema that drives OpenAI-compatible next-edit requests. It carries an
 * identity, a token budget policy, model matchers and request defaults. It maps a model name to
 * context, warmup and temporal-history profiles, then builds an agent client. Token budget
 * defaults and their resolution are left entirely to the policy. The temporal profile is derived
 * from the context profile, so an implementer supplies only the profile lookups and the client
 * factories.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.settings

import com.intellij.ml.llm.core.providers.ThirdPartyAIProvider
import com.intellij.ml.llm.core.providers.ThirdPartyLLMProfileId
import com.intellij.ml.llm.nextEdits.agents.backend.context.NesContextCollectionProfile
import com.intellij.ml.llm.nextEdits.agents.backend.schema.createFrom.NesSchemaContextProfile
import com.intellij.ml.llm.nextEdits.agents.backend.schema.openai.NesOpenAiModelMatcher
import com.intellij.ml.llm.nextEdits.agents.backend.schema.openai.NesOpenAiRequestDefaults
import com.intellij.ml.llm.nextEdits.agents.backend.schema.openai.NesOpenAiResolvedTokenBudget
import com.intellij.ml.llm.nextEdits.agents.backend.schema.openai.NesOpenAiTokenBudgetPolicy
import com.intellij.ml.llm.nextEdits.backend.history.NextEditTemporalHistoryProfile
import com.intellij.ml.llm.nextEdits.backend.provider.agent.NextEditAgentClient
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
interface NextEditOpenAiPromptSchema {
  val id: String
  val displayName: String
  val tokenBudgetPolicy: NesOpenAiTokenBudgetPolicy
  val modelMatchers: List<NesOpenAiModelMatcher>
  val requestDefaults: NesOpenAiRequestDefaults
  /**
   * Both defaults read through to tokenBudgetPolicy on every access, so they follow whatever
   * policy the implementation returns.
   */
  val defaultModelContextUpperBoundTokens: Int
    get() = tokenBudgetPolicy.defaultModelContextUpperBoundTokens
  val defaultMaxOutputTokens: Int
    get() = tokenBudgetPolicy.defaultMaxOutputTokens

  /**
   * A null argument means nothing was configured, and the policy's resolve decides how that falls
   * back to its defaults.
   */
  fun resolveTokenBudget(
    configuredModelContextUpperBoundTokens: Int?,
    configuredMaxOutputTokens: Int?
  ): NesOpenAiResolvedTokenBudget =
    tokenBudgetPolicy.resolve(
      configuredModelContextUpperBoundTokens = configuredModelContextUpperBoundTokens,
      configuredMaxOutputTokens = configuredMaxOutputTokens
    )

  fun matchModelName(modelName: String): NesOpenAiModelMatcher? {
    // Surrounding whitespace is removed first, so " my-model " is tested as "my-model".
    val normalizedModelName = modelName.trim()
    // Empty or whitespace-only names return null without reaching any matcher.
    if (normalizedModelName.isBlank()) return null
    // Matchers are tried in list order and the first hit wins, so an earlier entry takes
    // precedence over any overlapping later one.
    return modelMatchers.firstOrNull { it.matches(normalizedModelName) }
  }

  fun resolveContextProfile(modelName: String): NesSchemaContextProfile?
  fun resolveWarmupProfile(modelName: String): NesContextCollectionProfile?
  fun resolveTemporalHistoryProfile(modelName: String): NextEditTemporalHistoryProfile {
    // A missing context profile, a missing temporal section or false all give CoarseOnly; only an
    // explicit true selects CoarsePlusGranular.
    return if (resolveContextProfile(modelName)?.temporal?.requiresGranularActivity == true) {
      NextEditTemporalHistoryProfile.CoarsePlusGranular
    } else {
      NextEditTemporalHistoryProfile.CoarseOnly
    }
  }
  /**
   * Builds a client from an explicit endpoint configuration; the overload below builds one from a
   * third-party provider and model profile instead.
   */
  fun createClient(config: OpenAiCompatibleAgentConfig): NextEditAgentClient
  fun createClient(
    provider: ThirdPartyAIProvider,
    modelId: ThirdPartyLLMProfileId
  ): NextEditAgentClient
}
