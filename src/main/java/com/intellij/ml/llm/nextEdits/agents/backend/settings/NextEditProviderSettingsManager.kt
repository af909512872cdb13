/*
 * Holds the application-wide next edit provider settings as one immutable serializable State,
 * which is replaced as a whole through the private update helper. That helper also signals
 * settingsUpdatedFlow. Each property setter copies only the nested provider block it changes. API
 * keys go to the password safe under a per-provider service name, and State keeps just a
 * configured flag, so checks on that flag never block. toSnapshot and
 * computeTemporalHistoryProfile derive read-only views from State. The legacy migration writes the
 * key first, then rewrites the OpenAI-compatible block and sets a done flag.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.settings

import com.intellij.credentialStore.CredentialAttributes
import com.intellij.credentialStore.generateServiceName
import com.intellij.ide.passwordSafe.PasswordSafe
import com.intellij.ml.llm.core.providers.ThirdPartyLLMProfileId
import com.intellij.ml.llm.nextEdits.backend.history.NextEditTemporalHistoryProfile
import com.intellij.ml.llm.nextEdits.backend.settings.NextEditProviderSettings
import com.intellij.ml.llm.nextEdits.common.settings.NextEditAvailableProvider
import com.intellij.ml.llm.nextEdits.common.settings.NextEditConfiguredProvider
import com.intellij.openapi.components.SerializablePersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import org.jetbrains.annotations.ApiStatus

/**
 * Copies State into a snapshot. A blank Mercury model becomes "mercury-edit-2" and a blank
 * DeepSeek model becomes "deepseek-v4-pro", the same values as the State defaults, so clearing the
 * field still yields a model name. Mistral and OpenAI-compatible fields pass through unchanged,
 * blanks included. The snapshot's modelId is rebuilt from the two stored id parts by
 * selectedModelId.
 */
internal fun NextEditProviderSettingsManager.State.toSnapshot(): NextEditProviderSettingsSnapshot {
  return NextEditProviderSettingsSnapshot(
    selectedProvider = selectedProvider.toSelectedProvider(),
    mercury = NextEditProviderSettingsSnapshot.Mercury(
      model = mercury.model.ifBlank { "mercury-edit-2" },
      mode = mercury.mode,
      apiKeyConfigured = mercury.apiKeyConfigured,
    ),
    mistral = NextEditProviderSettingsSnapshot.Mistral(
      baseUrl = mistral.baseUrl,
      model = mistral.model,
      maxTokens = mistral.maxTokens,
      apiKeyConfigured = mistral.apiKeyConfigured,
    ),
    deepSeek = NextEditProviderSettingsSnapshot.DeepSeek(
      model = deepSeek.model.ifBlank { "deepseek-v4-pro" },
      maxTokens = deepSeek.maxTokens,
      apiKeyConfigured = deepSeek.apiKeyConfigured,
    ),
    openAiCompatible = NextEditProviderSettingsSnapshot.OpenAiCompatible(
      baseUrl = openAiCompatible.baseUrl,
      model = openAiCompatible.model,
      providerId = openAiCompatible.providerId,
      modelId = openAiCompatible.selectedModelId(),
      maxTokens = openAiCompatible.maxTokens,
      maxOutputTokens = openAiCompatible.maxOutputTokens,
      schemaId = openAiCompatible.schemaId,
      apiKeyConfigured = openAiCompatible.apiKeyConfigured,
    ),
  )
}

/**
 * Every provider other than OPENAI_COMPATIBLE gets CoarseOnly. For the OpenAI-compatible provider,
 * the schema is looked up from schemaId and the resolved model name, which is the typed model or
 * else the selected model's id. The schema then picks the profile from that same name, so clearing
 * both the model and the selected model changes the result.
 */
internal fun computeTemporalHistoryProfile(state: NextEditProviderSettingsManager.State): NextEditTemporalHistoryProfile {
  if (state.selectedProvider.kind != NextEditConfiguredProvider.OPENAI_COMPATIBLE) return NextEditTemporalHistoryProfile.CoarseOnly
  val openAiCompatible = state.openAiCompatible
  val schema = resolveConfiguredOpenAiSchema(openAiCompatible.schemaId, openAiCompatible.resolvedModelName())
  return schema.resolveTemporalHistoryProfile(openAiCompatible.resolvedModelName())
}

/**
 * Application-wide next edit provider settings: the selected provider and each provider's options
 * are persisted as [State]; API keys live in the password safe, and the state only records whether
 * one is configured. [settingsUpdatedFlow] emits after every change.
 */
@ApiStatus.Internal
@Service(Service.Level.APP)
@State(name = "NextEditProviderSettings", storages = [Storage("nextEditProviderSettings.xml")])
class NextEditProviderSettingsManager :
  SerializablePersistentStateComponent<NextEditProviderSettingsManager.State>(NextEditProviderSettingsManager.State()) {

  /**
   * With one extra buffer slot and DROP_OLDEST, tryEmit never fails or suspends. A burst of
   * updates may collapse into fewer signals, so collectors only learn that something changed and
   * must re-read the state. Replay is 0, so signals sent while no one is collecting are lost.
   */
  private val settingsUpdates = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

  val settingsUpdatedFlow: SharedFlow<Unit> = settingsUpdates.asSharedFlow()

  /**
   * Rebuilt from the current state on every read; nothing is cached.
   */
  internal val snapshot: NextEditProviderSettingsSnapshot
    get() = state.toSnapshot()

  val selectedProvider: NextEditProviderSettings.SelectedProvider
    get() = state.selectedProvider.toSelectedProvider()

  /**
   * The usage event is logged after the state update, on every call, even when the same provider
   * is selected again.
   */
  fun setSelectedProvider(provider: NextEditAvailableProvider) {
    update { it.copy(selectedProvider = State.SelectedProvider(provider.id, provider.kind)) }
    NextEditProviderUsageCollector.logProviderSelected(provider.kind)
  }

  val temporalHistoryProfile: NextEditTemporalHistoryProfile
    get() = computeTemporalHistoryProfile(state)

  /**
   * Only the OpenAI-compatible path can yield CoarsePlusGranular, so this is false for every other
   * provider.
   */
  val isGranularActivityTrackingEnabled: Boolean
    get() = temporalHistoryProfile == NextEditTemporalHistoryProfile.CoarsePlusGranular

  /**
   * Returns the stored value as-is, which can be blank; only the snapshot fills in the default
   * model name.
   */
  var mercuryModel: String
    get() = state.mercury.model
    set(value) = update { it.copy(mercury = it.mercury.copy(model = value)) }

  var mercuryMode: MercuryMode
    get() = state.mercury.mode
    set(value) = update { it.copy(mercury = it.mercury.copy(mode = value)) }

  var mistralBaseUrl: String
    get() = state.mistral.baseUrl
    set(value) = update { it.copy(mistral = it.mistral.copy(baseUrl = value)) }

  var mistralModel: String
    get() = state.mistral.model
    set(value) = update { it.copy(mistral = it.mistral.copy(model = value)) }

  /**
   * Token limits are stored as free text and are not parsed or checked here.
   */
  var mistralMaxTokens: String
    get() = state.mistral.maxTokens
    set(value) = update { it.copy(mistral = it.mistral.copy(maxTokens = value)) }

  var deepSeekModel: String
    get() = state.deepSeek.model
    set(value) = update { it.copy(deepSeek = it.deepSeek.copy(model = value)) }

  var deepSeekMaxTokens: String
    get() = state.deepSeek.maxTokens
    set(value) = update { it.copy(deepSeek = it.deepSeek.copy(maxTokens = value)) }

  var openAiBaseUrl: String
    get() = state.openAiCompatible.baseUrl
    set(value) = update { it.copy(openAiCompatible = it.openAiCompatible.copy(baseUrl = value)) }

  var openAiModel: String
    get() = state.openAiCompatible.model
    set(value) = update { it.copy(openAiCompatible = it.openAiCompatible.copy(model = value)) }

  var openAiMaxTokens: String
    get() = state.openAiCompatible.maxTokens
    set(value) = update { it.copy(openAiCompatible = it.openAiCompatible.copy(maxTokens = value)) }

  var openAiMaxOutputTokens: String
    get() = state.openAiCompatible.maxOutputTokens
    set(value) = update { it.copy(openAiCompatible = it.openAiCompatible.copy(maxOutputTokens = value)) }

  var openAiSchemaId: String
    get() = state.openAiCompatible.schemaId
    set(value) = update { it.copy(openAiCompatible = it.openAiCompatible.copy(schemaId = value)) }

  /** The third-party provider the OpenAI-compatible provider's model assignment belongs to. */
  var openAiProviderId: String
    get() = state.openAiCompatible.providerId
    set(value) = update { it.copy(openAiCompatible = it.openAiCompatible.copy(providerId = value)) }

  /** The third-party model assigned to the OpenAI-compatible provider; null removes the assignment. */
  var openAiModelId: ThirdPartyLLMProfileId?
    get() = state.openAiCompatible.selectedModelId()
    set(value) = update {
      // A null id clears both parts to "", which makes selectedModelId return null.
      // openAiProviderId is a separate field and is left untouched.
      it.copy(openAiCompatible = it.openAiCompatible.copy(modelProviderId = value?.providerId.orEmpty(), modelProfileId = value?.profileId.orEmpty()))
    }

  /**
   * The read*ApiKeyBlocking functions query the password safe and return "" when no key is stored;
   * keep them off the UI thread.
   */
  fun readMercuryApiKeyBlocking(): String = readApiKey(MERCURY_API_KEY)

  fun readMistralApiKeyBlocking(): String = readApiKey(MISTRAL_API_KEY)

  fun readDeepSeekApiKeyBlocking(): String = readApiKey(DEEPSEEK_API_KEY)

  fun readOpenAiApiKeyBlocking(): String = readApiKey(OPENAI_API_KEY)

  /**
   * The has*ApiKeyConfigured functions read the persisted flag only, never the password safe.
   */
  fun hasMercuryApiKeyConfigured(): Boolean = state.mercury.apiKeyConfigured

  fun hasMistralApiKeyConfigured(): Boolean = state.mistral.apiKeyConfigured

  fun hasDeepSeekApiKeyConfigured(): Boolean = state.deepSeek.apiKeyConfigured

  fun hasOpenAiApiKeyConfigured(): Boolean = state.openAiCompatible.apiKeyConfigured

  /**
   * The set*ApiKey functions write the password safe (a blank value removes the key) and then the
   * configured flag; they block, so call them off the UI thread.
   */
  fun setMercuryApiKey(value: String) {
    // The key is written before the flag, so if the password safe call throws, the flag keeps its
    // old value. A whitespace-only value removes the key and sets the flag to false.
    storeApiKey(MERCURY_API_KEY, value)
    update { it.copy(mercury = it.mercury.copy(apiKeyConfigured = value.isNotBlank())) }
  }

  fun setMistralApiKey(value: String) {
    storeApiKey(MISTRAL_API_KEY, value)
    update { it.copy(mistral = it.mistral.copy(apiKeyConfigured = value.isNotBlank())) }
  }

  fun setDeepSeekApiKey(value: String) {
    storeApiKey(DEEPSEEK_API_KEY, value)
    update { it.copy(deepSeek = it.deepSeek.copy(apiKeyConfigured = value.isNotBlank())) }
  }

  fun setOpenAiApiKey(value: String) {
    storeApiKey(OPENAI_API_KEY, value)
    update { it.copy(openAiCompatible = it.openAiCompatible.copy(apiKeyConfigured = value.isNotBlank())) }
  }

  val legacyCompletionProviderMigrationApplied: Boolean
    get() = state.legacyCompletionProviderMigrationApplied

  /**
   * True as soon as the selected kind is not JETBRAINS, whether or not that provider's options are
   * filled in.
   */
  fun hasUserConfiguredAnyNonDefaultProvider(): Boolean = state.selectedProvider.kind != DEFAULT_PROVIDER

  /**
   * Any one of these four fields counts. maxTokens, maxOutputTokens, schemaId and providerId alone
   * do not.
   */
  fun hasUserConfiguredOpenAiCompatibleProvider(): Boolean {
    val openAiCompatible = state.openAiCompatible
    return openAiCompatible.baseUrl.isNotBlank() ||
           openAiCompatible.model.isNotBlank() ||
           openAiCompatible.selectedModelId() != null ||
           openAiCompatible.apiKeyConfigured
  }

  /**
   * Points the OpenAI-compatible provider at the legacy completion model, selects that provider and
   * marks the migration as done. A null base URL keeps the stored one; a blank API key is not
   * stored.
   */
  suspend fun applyLegacyCompletionProviderMigration(
    modelId: ThirdPartyLLMProfileId,
    schemaId: String,
    baseUrl: String?,
    apiKey: String?,
  ) {
    // A null or blank key is skipped, so an existing stored key is never removed by the migration.
    // The write runs on the IO dispatcher because the password safe call blocks.
    val hasApiKey = !apiKey.isNullOrBlank()
    if (hasApiKey) {
      withContext(Dispatchers.IO) { storeApiKey(OPENAI_API_KEY, apiKey.orEmpty()) }
    }
    val provider = NextEditConfiguredProvider.OPENAI_COMPATIBLE
    // providerId, both model id parts and schemaId are always overwritten. Base URL and model
    // change only when a baseUrl is given. For example, baseUrl null keeps the stored URL and
    // typed model, while baseUrl "u" sets the URL to "u" and the model to modelId.id. The
    // configured flag only ever turns on here, so it stays true if it already was.
    update { state ->
      state.copy(
        selectedProvider = State.SelectedProvider(provider.requireDefaultProviderId(), provider),
        openAiCompatible = state.openAiCompatible.copy(
          baseUrl = baseUrl ?: state.openAiCompatible.baseUrl,
          // A copied connection sends only the typed model name, so the migrated model fills it.
          model = if (baseUrl != null) modelId.id else state.openAiCompatible.model,
          providerId = modelId.providerId,
          modelProviderId = modelId.providerId,
          modelProfileId = modelId.profileId,
          schemaId = schemaId,
          apiKeyConfigured = state.openAiCompatible.apiKeyConfigured || hasApiKey,
        ),
        legacyCompletionProviderMigrationApplied = true,
      )
    }
  }

  /**
   * Sets only the done flag and leaves all provider settings as they are.
   */
  fun markLegacyCompletionProviderMigrationApplied() {
    update { it.copy(legacyCompletionProviderMigrationApplied = true) }
  }

  /**
   * The signal is sent after the new state is in place, so a collector that re-reads sees the
   * change. It is sent on every update, even one that leaves the state equal.
   */
  private fun update(change: (State) -> State) {
    updateState(change)
    settingsUpdates.tryEmit(Unit)
  }

  /**
   * A missing entry comes back as null and is turned into "".
   */
  private fun readApiKey(key: String): String = PasswordSafe.instance.getPassword(credentialAttributes(key)).orEmpty()

  private fun storeApiKey(key: String, value: String) {
    // A blank value is passed as null, which clears the stored credential.
    PasswordSafe.instance.setPassword(credentialAttributes(key), value.ifBlank { null })
  }

  /**
   * All four keys share the "Next Edit Providers" prefix and differ only by the key constant.
   */
  private fun credentialAttributes(key: String): CredentialAttributes =
    CredentialAttributes(generateServiceName("Next Edit Providers", key))

  /**
   * Persisted settings. Blank strings mean "not set"; API keys are not part of it.
   */
  @Serializable
  data class State(
    val selectedProvider: SelectedProvider = SelectedProvider(),
    val mercury: Mercury = Mercury(),
    val mistral: Mistral = Mistral(),
    val deepSeek: DeepSeek = DeepSeek(),
    val openAiCompatible: OpenAiCompatible = OpenAiCompatible(),
    val legacyCompletionProviderMigrationApplied: Boolean = false,
  ) {
    // Defaults to the JETBRAINS provider. toSelectedProvider converts to the settings type with
    // the same id and kind.
    @Serializable
    data class SelectedProvider(
      val id: String = DEFAULT_PROVIDER.requireDefaultProviderId(),
      val kind: NextEditConfiguredProvider = DEFAULT_PROVIDER,
    ) {
      fun toSelectedProvider(): NextEditProviderSettings.SelectedProvider = NextEditProviderSettings.SelectedProvider(id, kind)
    }

    // These defaults match the fallbacks in toSnapshot.
    @Serializable
    data class Mercury(
      val model: String = "mercury-edit-2",
      val mode: MercuryMode = MercuryMode.EDIT,
      val apiKeyConfigured: Boolean = false,
    )

    // Everything is blank by default, so Mistral carries no built-in URL or model.
    @Serializable
    data class Mistral(
      val baseUrl: String = "",
      val model: String = "",
      val maxTokens: String = "",
      val apiKeyConfigured: Boolean = false,
    )

    @Serializable
    data class DeepSeek(
      val model: String = "deepseek-v4-pro",
      val maxTokens: String = "",
      val apiKeyConfigured: Boolean = false,
    )

    /**
     * providerId names the third-party provider the settings were taken from; modelProviderId and
     * modelProfileId together identify its selected model.
     */
    @Serializable
    data class OpenAiCompatible(
      val baseUrl: String = "",
      val model: String = "",
      val providerId: String = "",
      val modelProviderId: String = "",
      val modelProfileId: String = "",
      val maxTokens: String = "",
      val maxOutputTokens: String = "",
      val schemaId: String = "",
      val apiKeyConfigured: Boolean = false,
    ) {
      /**
       * A blank profile id means no selection, even if modelProviderId is set. A set profile id
       * with a blank provider id still yields a non-null id.
       */
      fun selectedModelId(): ThirdPartyLLMProfileId? =
        if (modelProfileId.isBlank()) null else ThirdPartyLLMProfileId(modelProviderId, modelProfileId)

      /**
       * The typed model name if set, else the selected model's id, else "".
       */
      fun resolvedModelName(): String = model.ifBlank { selectedModelId()?.id.orEmpty() }
    }
  }

  /**
   * The key constants feed credentialAttributes, so renaming one makes keys stored under the old
   * name unreadable here.
   */
  companion object {
    private val DEFAULT_PROVIDER = NextEditConfiguredProvider.JETBRAINS

    private const val MERCURY_API_KEY = "mercury"
    private const val MISTRAL_API_KEY = "mistral"
    private const val DEEPSEEK_API_KEY = "deepseek"
    private const val OPENAI_API_KEY = "openai-compatible"

    /**
     * Returns the application-level service instance.
     */
    fun getInstance(): NextEditProviderSettingsManager = service()
  }
}
