package com.intellij.ml.llm.nextEdits.agents.example

import com.intellij.internal.statistic.eventLog.StatisticsEventLog
import com.intellij.ml.llm.core.providers.LlmCustomModelsSettingsManager
import com.intellij.ml.llm.core.providers.ThirdPartyAIProvidersSettingsManager
import com.intellij.ml.llm.core.providers.ThirdPartyCompletionModelCatalog
import com.intellij.ml.llm.core.providers.ThirdPartyLLMProfileId
import com.intellij.ml.llm.nextEdits.agents.backend.settings.NextEditProviderSettingsManager
import com.intellij.ml.llm.nextEdits.backend.settings.NextEditProviderSettings
import com.intellij.openapi.application.ApplicationManager
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The example's view of the third-party providers: the next-edit settings' model assignment, the
 * core's provider settings and legacy editor model, the settings the NES engine reads, and the usage
 * statistics log.
 */
object ThirdPartyCommands {
  private val application get() = ApplicationManager.getApplication()

  /**
   * Stores `openai.providerId`, `openai.modelId=<provider id>/<model>`, `core.<provider id>.url`,
   * `core.<provider id>.apiKey` or `core.editorModel=<provider id>/<model>` (empty to clear); null for
   * any other name.
   */
  fun set(name: String, value: String): String? {
    val providerSettings = ThirdPartyAIProvidersSettingsManager.getInstance()
    when {
      name == "openai.providerId" -> NextEditProviderSettingsManager.getInstance().openAiProviderId = value
      name == "openai.modelId" -> NextEditProviderSettingsManager.getInstance().openAiModelId = profileId(value)
      name == "core.editorModel" -> application.getService(LlmCustomModelsSettingsManager::class.java)!!.editorModelId = profileId(value)
      name.startsWith("core.") && name.endsWith(".url") -> providerSettings.setBaseUrl(name.removeSurrounding("core.", ".url"), value)
      name.startsWith("core.") && name.endsWith(".apiKey") -> providerSettings.setApiKey(name.removeSurrounding("core.", ".apiKey"), value)
      else -> return null
    }
    return "Set $name"
  }

  /** The core's providers with their addresses, the legacy editor model and the next-edit assignment. */
  fun thirdParty(): String {
    val providers = ThirdPartyCompletionModelCatalog.providers.map { provider ->
      val key = runBlocking { provider.settings.getApiKey() }
      "${provider.providerId}\t${provider.name}\t${provider.settings.baseUrl}\t${if (key.isEmpty()) "no key" else "key stored"}"
    }
    val settings = NextEditProviderSettingsManager.getInstance()
    val editorModel = application.getService(LlmCustomModelsSettingsManager::class.java)!!.editorModelId
    return (providers + listOf(
      "editor model: ${editorModel ?: "none"}",
      "next edit assignment: provider ${settings.openAiProviderId.ifEmpty { "none" }}, model ${settings.openAiModelId ?: "none"}, " +
        "schema ${settings.openAiSchemaId.ifEmpty { "by model" }}, base URL ${settings.openAiBaseUrl.ifEmpty { "none" }}",
      "legacy model migration done: ${settings.legacyCompletionProviderMigrationApplied}",
    )).joinToString("\n")
  }

  /**
   * What the NES engine reads from the provider settings service. Given settings to store, it stores
   * them while listening to the service's settings-updated flow and tells whether the flow emitted.
   */
  fun engine(changes: List<String>, set: (name: String, value: String) -> String): String {
    val engineSettings = application.getService(NextEditProviderSettings::class.java)!!
    val updates = if (changes.isEmpty()) emptyList() else runBlocking(Dispatchers.Default) {
      val update = async(start = CoroutineStart.UNDISPATCHED) { engineSettings.settingsUpdatedFlow.first() }
      val results = changes.map { set(it.substringBefore('='), it.substringAfter('=')) }
      results + "settings updated: ${withTimeoutOrNull(1000) { update.await() } != null}"
    }
    val selected = engineSettings.getSelectedProvider()
    return (updates + listOf(
      "selected provider: ${selected.id} (${selected.kind})",
      "temporal history profile: ${engineSettings.getTemporalHistoryProfile()}",
      "granular activity tracking: ${engineSettings.isGranularActivityTrackingEnabled()}",
    )).joinToString("\n")
  }

  /** The usage statistics events logged so far, oldest first. */
  fun stats(): String = StatisticsEventLog.loggedEvents().joinToString("\n") { event ->
    "${event.group} v${event.version}: ${event.event} " + event.data.entries.joinToString(", ") { "${it.key}=${it.value}" }
  }.ifEmpty { "No events logged" }

  private fun profileId(value: String): ThirdPartyLLMProfileId? =
    if (value.isBlank()) null else ThirdPartyLLMProfileId(value.substringBefore('/'), value.substringAfter('/'))
}
