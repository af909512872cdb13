package com.intellij.ml.llm.nextEdits.agents.example

import com.intellij.ml.llm.core.providers.LlmCustomModelsSettingsManager
import com.intellij.ml.llm.core.providers.ThirdPartyAIProvidersSettingsManager
import com.intellij.ml.llm.core.providers.ThirdPartyCompletionModelCatalog
import com.intellij.ml.llm.core.providers.ThirdPartyLLMProfileId
import com.intellij.ml.llm.nextEdits.agents.backend.settings.NextEditProviderSettingsManager
import com.intellij.openapi.components.service
import kotlinx.coroutines.runBlocking

/**
 * The example's view of the third-party providers: the next-edit settings' model assignment and the
 * core's provider settings and legacy editor model.
 */
object ThirdPartyCommands {
  /**
   * Stores `openai.providerId`, `openai.modelId=<provider id>/<model>`, `core.<provider id>.url`,
   * `core.<provider id>.apiKey` or `core.editorModel=<provider id>/<model>` (empty to clear); null for
   * any other name.
   */
  fun set(name: String, value: String): String? {
    // One lookup serves both the `.url` and the `.apiKey` branches.
    val providerSettings = ThirdPartyAIProvidersSettingsManager.getInstance()
    when {
      name == "openai.providerId" -> NextEditProviderSettingsManager.getInstance().openAiProviderId = value
      // An empty or blank value clears the assignment.
      name == "openai.modelId" -> NextEditProviderSettingsManager.getInstance().openAiModelId = profileId(value)
      // Exact names are checked before the `core.` patterns, so `core.editorModel` is never taken
      // as a provider.
      name == "core.editorModel" -> service<LlmCustomModelsSettingsManager>().editorModelId = profileId(value)
      // The provider id sits between the prefix and the suffix. For example, `core.Ollama.url`
      // addresses `Ollama`.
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
    val editorModel = service<LlmCustomModelsSettingsManager>().editorModelId
    return (providers + listOf(
      "editor model: ${editorModel ?: "none"}",
      "next edit assignment: provider ${settings.openAiProviderId.ifEmpty { "none" }}, model ${settings.openAiModelId ?: "none"}, " +
        "schema ${settings.openAiSchemaId.ifEmpty { "by model" }}, base URL ${settings.openAiBaseUrl.ifEmpty { "none" }}",
      "legacy model migration done: ${settings.legacyCompletionProviderMigrationApplied}",
    )).joinToString("\n")
  }

  /**
   * Splits at the first '/', so the model may contain '/'. For example, `Ollama/a/b` gives
   * provider `Ollama` and model `a/b`. Without '/', both parts are the whole value.
   */
  private fun profileId(value: String): ThirdPartyLLMProfileId? =
    if (value.isBlank()) null else ThirdPartyLLMProfileId(value.substringBefore('/'), value.substringAfter('/'))
}
