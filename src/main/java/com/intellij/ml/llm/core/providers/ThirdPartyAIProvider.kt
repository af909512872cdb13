package com.intellij.ml.llm.core.providers

import com.intellij.ml.llm.core.models.api.AiaLlmStreamData
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.Serializable
import org.jetbrains.annotations.ApiStatus

/** A model of a third-party provider: [profileId] is the model's name on the provider's server. */
@ApiStatus.Internal
@Serializable
data class ThirdPartyLLMProfileId(val providerId: String, val profileId: String) {
  /** The model name sent to the provider. */
  val id: String get() = profileId

  /** `<providerId>/<profileId>`, as messages show it. */
  override fun toString(): String = "$providerId/$profileId"
}

/** A model server the user connected, such as a local Ollama or LM Studio. */
@ApiStatus.Internal
interface ThirdPartyAIProvider {
  /**
   * The catalog finds providers by comparing this id exactly.
   */
  val providerId: String
  val name: String
  val settings: ThirdPartyAIProviderSettings

  /** Null when the server answers and accepts the credentials. */
  suspend fun testConnection(): ConnectionError?

  /** Streams a completion of [prompt], or a fill-in-the-middle completion when [suffix] is given. */
  suspend fun streamingCompletion(profileId: ThirdPartyLLMProfileId, prompt: String, suffix: String?, stopTokens: List<String>?): Flow<AiaLlmStreamData>

  /**
   * Why a connection test failed. The details are optional, so callers must handle a missing
   * explanation.
   */
  sealed class ConnectionError {
    class InvalidApiKey(val details: String?) : ConnectionError()

    class GenericError(val details: String?) : ConnectionError()
  }
}

@ApiStatus.Internal
interface ThirdPartyAIProviderSettings {
  val baseUrl: String

  /** Empty when no key is stored. */
  suspend fun getApiKey(): String
}

/**
 * Built from the catalog when this object is first used. The options keep the catalog's provider
 * order and hold one address per provider.
 */
@ApiStatus.Internal
object OpenAiCompatibleProviderUrls {
  /** Base URLs offered for an OpenAI-compatible server: the default addresses of the catalog's providers. */
  val DEFAULT_OPTIONS: List<String> = ThirdPartyCompletionModelCatalog.providers.map { it.defaultBaseUrl }
}
