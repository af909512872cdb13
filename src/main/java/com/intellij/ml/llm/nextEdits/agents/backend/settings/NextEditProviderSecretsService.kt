/*
 * Application service that reads each provider's API key through the settings manager's blocking
 * readers and turns an empty result into null. The manager is looked up again on every access
 * rather than held.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.settings

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.util.text.nullize
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
@Service
class NextEditProviderSecretsService {
  private val manager: NextEditProviderSettingsManager
    get() = NextEditProviderSettingsManager.getInstance()

  fun readMercuryApiKey(): String? = manager.readMercuryApiKeyBlocking().nullize()

  fun readMistralApiKey(): String? = manager.readMistralApiKeyBlocking().nullize()

  fun readDeepSeekApiKey(): String? = manager.readDeepSeekApiKeyBlocking().nullize()

  fun readOpenAiApiKey(): String? = manager.readOpenAiApiKeyBlocking().nullize()

  companion object {
    fun getInstance(): NextEditProviderSecretsService = service()
  }
}
