/*
 * Moves a legacy third-party editor completion model choice into the next-edit provider settings.
 * migrateIfNeeded checks the target's applied flag, reads the legacy model id from the custom
 * models settings service, and maps its provider id to a migration recipe. It then either applies
 * the recipe through applyMigration or only marks the migration finished.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.settings.migration

import com.intellij.codeWithMe.ClientId
import com.intellij.ml.llm.core.providers.LlmCustomModelsSettingsManager
import com.intellij.ml.llm.core.providers.ThirdPartyAIProvider
import com.intellij.ml.llm.core.providers.ThirdPartyCompletionModelCatalog
import com.intellij.ml.llm.core.providers.ThirdPartyLLMProfileId
import com.intellij.ml.llm.nextEdits.agents.backend.settings.NextEditOpenAiModelRouting
import com.intellij.ml.llm.nextEdits.agents.backend.settings.NextEditOpenAiPromptSchemas
import com.intellij.ml.llm.nextEdits.agents.backend.settings.NextEditProviderSettingsManager
import com.intellij.openapi.application.ApplicationManager
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class ThirdPartyCompletionSettingsMigration(
  private val target: NextEditProviderSettingsManager,
) {
  suspend fun migrateIfNeeded() {
    // Once the flag is set, no settings are read or written.
    if (target.legacyCompletionProviderMigrationApplied) {
      return
    }

    // A missing service throws before the flag is set, so a later call tries the migration again.
    val service = ApplicationManager.getApplication().getService(LlmCustomModelsSettingsManager::class.java)
                  ?: throw RuntimeException("Cannot find service ${LlmCustomModelsSettingsManager::class.java.name} (classloader=${LlmCustomModelsSettingsManager::class.java.classLoader}, client=${ClientId.currentOrNull})")
    val legacyCompletionModel = service.editorModelId
    val migration = legacyCompletionModel?.toLegacyCompletionProviderMigration()
    val provider = migration?.let { ThirdPartyCompletionModelCatalog.findAvailableCompletionProvider(it.providerId) }

    // If there is no legacy model, its provider is not Ollama, OpenAIAPI or LMStudio, or the
    // catalog has no available provider, only the flag is set.
    if (legacyCompletionModel == null || migration == null || provider == null) {
      target.markFinished()
      return
    }

    // Trimming makes a whitespace-only profile id count as blank, and " qwen " is stored as
    // "qwen".
    val modelId = legacyCompletionModel.copy(profileId = legacyCompletionModel.profileId.trim())

    // Migration is skipped if the user has already configured another non-default or
    // OpenAI-compatible provider, so their choice is not overwritten.
    val canMigrate = modelId.profileId.isNotBlank()
                     && !target.hasUserConfiguredAnyNonDefaultProvider()
                     && !target.hasUserConfiguredOpenAiCompatibleProvider()

    if (canMigrate) {
      target.applyMigration(
        modelId = modelId,
        schemaId = migration.schemaIdFor(modelId.profileId),
        provider = provider,
        copyBaseUrl = migration.copyBaseUrl,
      )
    } else {
      target.markFinished()
    }
  }

  private data class ThirdPartyCompletionModelMigration(
    val providerId: String,
    val defaultSchemaId: String,
    val copyBaseUrl: Boolean,
  ) {
    /**
     * Passes the profile id and this recipe's default schema to routeModel and returns the id of
     * the schema it picks.
     */
    fun schemaIdFor(modelId: String): String = NextEditOpenAiModelRouting.routeModel(modelId, defaultSchemaId).schema.id
  }

  private fun ThirdPartyLLMProfileId.toLegacyCompletionProviderMigration(): ThirdPartyCompletionModelMigration? {
    // All three recipes default to FIM_QWEN; only OpenAIAPI copies the base URL.
    return when (this.providerId) {
      "Ollama" -> ThirdPartyCompletionModelMigration(
        providerId = providerId,
        defaultSchemaId = NextEditOpenAiPromptSchemas.FIM_QWEN.id,
        copyBaseUrl = false,
      )
      "OpenAIAPI" -> ThirdPartyCompletionModelMigration(
        providerId = providerId,
        defaultSchemaId = NextEditOpenAiPromptSchemas.FIM_QWEN.id,
        copyBaseUrl = true,
      )
      "LMStudio" -> ThirdPartyCompletionModelMigration(
        providerId = providerId,
        defaultSchemaId = NextEditOpenAiPromptSchemas.FIM_QWEN.id,
        copyBaseUrl = false,
      )
      else -> null
    }
  }
}

private suspend fun NextEditProviderSettingsManager.applyMigration(
  modelId: ThirdPartyLLMProfileId,
  schemaId: String,
  provider: ThirdPartyAIProvider,
  copyBaseUrl: Boolean,
) {
  val apiKey = provider.settings.getApiKey()
  applyLegacyCompletionProviderMigration(
    modelId = modelId,
    schemaId = schemaId,
    baseUrl = provider.settings.baseUrl.takeIf { copyBaseUrl },
    apiKey = apiKey,
  )
}

private fun NextEditProviderSettingsManager.markFinished() {
  markLegacyCompletionProviderMigrationApplied()
}
