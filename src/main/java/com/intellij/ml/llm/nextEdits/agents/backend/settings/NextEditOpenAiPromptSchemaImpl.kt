/*
 * Implements the OpenAI prompt schema contract by pairing one renderable prompt schema with a
 * schema config and request defaults. Profile lookups are forwarded to the schema config. Both
 * client factories wrap the same prompt schema in an in-process agent client and differ only in
 * transport: a generic OpenAI-compatible transport built from endpoint settings, or a third-party
 * completion transport bound to a provider and model.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.settings

import com.intellij.ml.llm.core.providers.ThirdPartyAIProvider
import com.intellij.ml.llm.core.providers.ThirdPartyLLMProfileId
import com.intellij.ml.llm.nextEdits.agents.backend.NesInProcessAgentClient
import com.intellij.ml.llm.nextEdits.agents.backend.context.NesContextCollectionProfile
import com.intellij.ml.llm.nextEdits.agents.backend.schema.NesRewritePromptContext
import com.intellij.ml.llm.nextEdits.agents.backend.schema.PromptSchema
import com.intellij.ml.llm.nextEdits.agents.backend.schema.RenderablePromptContext
import com.intellij.ml.llm.nextEdits.agents.backend.schema.RenderablePromptSchema
import com.intellij.ml.llm.nextEdits.agents.backend.schema.createFrom.NesSchemaContextProfile
import com.intellij.ml.llm.nextEdits.agents.backend.schema.openai.NesOpenAiModelMatcher
import com.intellij.ml.llm.nextEdits.agents.backend.schema.openai.NesOpenAiRequestDefaults
import com.intellij.ml.llm.nextEdits.agents.backend.schema.openai.NesOpenAiSchemaConfig
import com.intellij.ml.llm.nextEdits.agents.backend.schema.openai.NesOpenAiTokenBudgetPolicy
import com.intellij.ml.llm.nextEdits.agents.backend.transport.NesGenericOpenAiTransport
import com.intellij.ml.llm.nextEdits.agents.backend.transport.NesThirdPartyCompletionTransport
import com.intellij.ml.llm.nextEdits.agents.backend.transport.buildOpenAiRequestSpec
import com.intellij.ml.llm.nextEdits.backend.provider.agent.NextEditAgentClient
import com.intellij.ml.llm.nextEdits.backend.provider.agent.NextEditAgentClientProviderIds
import kotlinx.coroutines.flow.Flow

/**
 * Context must satisfy both NesRewritePromptContext and RenderablePromptContext; it is fixed by
 * the schema argument and does not appear in the interface.
 */
internal class NextEditOpenAiPromptSchemaImpl<Context>(
  override val id: String,
  override val displayName: String,
  schema: RenderablePromptSchema<Flow<String>, Context>,
  override val tokenBudgetPolicy: NesOpenAiTokenBudgetPolicy,
  override val modelMatchers: List<NesOpenAiModelMatcher>,
  override val requestDefaults: NesOpenAiRequestDefaults,
  private val schemaConfig: NesOpenAiSchemaConfig,
) : NextEditOpenAiPromptSchema where Context : NesRewritePromptContext, Context : RenderablePromptContext {
  /**
   * Kept private so that both client factories reuse the typed schema without exposing it through
   * the contract.
   */
  private val schema: RenderablePromptSchema<Flow<String>, Context> = schema

  /**
   * The model name is passed on untrimmed, unlike in matchModelName.
   */
  override fun resolveContextProfile(modelName: String): NesSchemaContextProfile? {
    return schemaConfig.resolveContextProfile(modelName)
  }

  override fun resolveWarmupProfile(modelName: String): NesContextCollectionProfile? {
    return schemaConfig.resolveWarmupProfile(modelName)
  }

  /**
   * The request spec builder is called with a context. The model comes from config, and
   * maxOutputTokens overrides requestDefaults.maxTokens only when it is non-null: null falls back
   * to the default, while 256 is used as is. The endpoint type, temperature and stop tokens always
   * come from requestDefaults. Base URL, timeout and API key are taken straight from config.
   */
  override fun createClient(config: OpenAiCompatibleAgentConfig): NextEditAgentClient {
    return NesInProcessAgentClient(
      promptSchema = schema,
      modelClient = NesGenericOpenAiTransport(
        config = NesGenericOpenAiTransport.Config(
          baseUrl = config.baseUrl,
          timeout = config.timeoutMs,
          apiKey = config.apiKey,
          requestSpecBuilder = { context ->
            buildOpenAiRequestSpec(
              context = context,
              endpointType = requestDefaults.endpointType,
              model = config.defaultModel,
              maxTokens = config.maxOutputTokens ?: requestDefaults.maxTokens,
              temperature = requestDefaults.temperature,
              stopTokens = requestDefaults.stopTokens,
            )
          },
        )
      ),
      providerId = NextEditAgentClientProviderIds.OPENAI_COMPATIBLE,
    )
  }

  override fun createClient(
    provider: ThirdPartyAIProvider,
    modelId: ThirdPartyLLMProfileId,
  ): NextEditAgentClient {
    // No request defaults or token settings are applied on this path; the provider and model id
    // alone configure the transport, and the client still reports the OPENAI_COMPATIBLE provider
    // id.
    return NesInProcessAgentClient(
      promptSchema = schema,
      modelClient = NesThirdPartyCompletionTransport(
        provider = provider,
        modelId = modelId,
      ),
      providerId = NextEditAgentClientProviderIds.OPENAI_COMPATIBLE,
    )
  }
}
