package com.intellij.ml.llm.core.providers

import org.jetbrains.annotations.ApiStatus

/**
 * The third-party providers that can serve code completion: servers that speak the OpenAI API, run
 * locally (Ollama, LM Studio) or reached over the internet (the OpenAI API). Each one's address and
 * key are the user's settings in [ThirdPartyAIProvidersSettingsManager].
 */
@ApiStatus.Internal
object ThirdPartyCompletionModelCatalog {
  /**
   * This order is the order of the address options in
   * OpenAiCompatibleProviderUrls.DEFAULT_OPTIONS. Provider ids must stay unique, because lookup
   * returns the first match.
   */
  val providers: List<OpenAiCompatibleThirdPartyAIProvider> = listOf(
    OpenAiCompatibleThirdPartyAIProvider("Ollama", "Ollama", "http://localhost:11434/v1"),
    OpenAiCompatibleThirdPartyAIProvider("LMStudio", "LM Studio", "http://localhost:1234/v1"),
    OpenAiCompatibleThirdPartyAIProvider("OpenAIAPI", "OpenAI API", "https://api.openai.com/v1"),
  )

  /** The provider with [providerId], or null for an id the catalog does not know. */
  fun findAvailableCompletionProvider(providerId: String): ThirdPartyAIProvider? =
    providers.firstOrNull { it.providerId == providerId }
}
