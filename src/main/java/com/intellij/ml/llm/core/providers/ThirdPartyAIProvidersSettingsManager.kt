package com.intellij.ml.llm.core.providers

import com.intellij.credentialStore.CredentialAttributes
import com.intellij.credentialStore.generateServiceName
import com.intellij.ide.passwordSafe.PasswordSafe
import com.intellij.openapi.components.SerializablePersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import kotlinx.serialization.Serializable
import org.jetbrains.annotations.ApiStatus

/**
 * The user's connection settings of the third-party providers, by provider id: addresses are
 * persisted as [State], API keys live in the password safe.
 */
@ApiStatus.Internal
@Service(Service.Level.APP)
@State(name = "ThirdPartyAIProviders", storages = [Storage("thirdPartyAIProviders.xml")])
class ThirdPartyAIProvidersSettingsManager :
  SerializablePersistentStateComponent<ThirdPartyAIProvidersSettingsManager.State>(ThirdPartyAIProvidersSettingsManager.State()) {

  /** The address the user stored for [providerId], or null when there is none. */
  fun getBaseUrl(providerId: String): String? = state.baseUrls[providerId]

  /** Stores the address of [providerId]; a blank value removes it. */
  fun setBaseUrl(providerId: String, value: String) {
    // The state is replaced with a copy rather than changed in place. A blank value drops the
    // entry instead of storing "", so getBaseUrl returns null for it. Any other value is stored
    // trimmed.
    updateState { it.copy(baseUrls = if (value.isBlank()) it.baseUrls - providerId else it.baseUrls + (providerId to value.trim())) }
  }

  /** The stored key of [providerId], "" when there is none; it queries the password safe, so keep it off the UI thread. */
  fun readApiKeyBlocking(providerId: String): String = PasswordSafe.instance.getPassword(credentialAttributes(providerId)).orEmpty()

  /** Stores the key of [providerId] in the password safe; a blank value removes it. */
  fun setApiKey(providerId: String, value: String) {
    // A blank key is passed to the password safe as null rather than stored as a blank string.
    PasswordSafe.instance.setPassword(credentialAttributes(providerId), value.ifBlank { null })
  }

  /**
   * Each provider gets its own service name, so the keys of different providers never overwrite
   * each other. Changing the prefix or the provider id means keys already stored are no longer
   * found.
   */
  private fun credentialAttributes(providerId: String): CredentialAttributes =
    CredentialAttributes(generateServiceName("Third-party AI providers", providerId))

  /**
   * Only addresses are written to thirdPartyAIProviders.xml. Keys never appear in this state.
   */
  @Serializable
  data class State(val baseUrls: Map<String, String> = emptyMap())

  companion object {
    // The single application-level instance, shared by every project.
    fun getInstance(): ThirdPartyAIProvidersSettingsManager = service()
  }
}
