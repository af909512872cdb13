/*
 * Builds the settings rows for the Mercury next-edit provider and handles saving its API key and
 * checking its connection. Each row is visible only while this provider is selected in the
 * context. One SecretFieldState is shared by the key field, the model selector, verification and
 * persistence, so a key that has been typed but not saved is seen by all of them. The chosen mode
 * drives both the URL used to probe for models and the endpoint type used for verification.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.settings

import com.intellij.ml.llm.nextEdits.agents.backend.AgentsNextEditBundle
import com.intellij.ml.llm.nextEdits.agents.backend.deployments.inceptionlabs.InceptionMercury
import com.intellij.ml.llm.nextEdits.common.settings.NextEditAvailableProvider
import com.intellij.ml.llm.nextEdits.common.settings.NextEditConfiguredProvider
import com.intellij.ml.llm.nextEdits.common.settings.NextEditProviderConnectionStatus
import com.intellij.ui.MutableCollectionComboBoxModel
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.ui.dsl.builder.columns
import com.intellij.ui.dsl.listCellRenderer.textListCellRenderer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class MercuryNextEditProviderSettingsSection : NextEditProviderSettingsSectionBase() {
  /**
   * Holds the edited key text and its modified flag. The flag marks an edit that has not yet been
   * written to settings.
   */
  private val apiKeyState = SecretFieldState()

  /**
   * Matches only the provider whose id equals the INCEPTION default provider id.
   */
  override fun matches(provider: NextEditAvailableProvider): Boolean =
    provider.id == NextEditConfiguredProvider.INCEPTION.defaultProviderId

  override fun addRows(panel: Panel, context: NextEditProviderSettingsContext) {
    val selected = selectedIn(context)
    panel.row {
      comment(AgentsNextEditBundle.message("next.edit.providers.configurable.mercury.comment"))
    }.visibleIf(selected)

    panel.row(AgentsNextEditBundle.message("next.edit.providers.configurable.mercury.api.key")) {
      apiKeyField(
        state = apiKeyState,
        context = context,
        loadApiKey = context.providerSettings::readMercuryApiKeyBlocking,
        hasConfiguredApiKey = context.providerSettings::hasMercuryApiKeyConfigured,
        commentText = AgentsNextEditBundle.message("next.edit.providers.configurable.mercury.api.key.comment"),
      )
    }.visibleIf(selected)

    // Changing the mode resets the connection presentation, because the mode selects both the
    // endpoint type that verifyConnection uses and the models probe URL.
    panel.row(AgentsNextEditBundle.message("next.edit.providers.configurable.mercury.mode")) {
      comboBox(
        MutableCollectionComboBoxModel(MercuryMode.entries.toMutableList()),
        textListCellRenderer { mode -> mode?.let(::mercuryModeLabel) },
      )
        .bindItem(
          getter = { context.providerSettings.mercuryMode },
          setter = { selectedMode ->
            if (selectedMode != null) {
              // A null selection is ignored, so the stored mode stays unchanged when the combo box
              // has no item.
              context.providerSettings.mercuryMode = selectedMode
            }
          },
        )
        .columns(25)
        .contextHelp(AgentsNextEditBundle.message("next.edit.providers.configurable.mercury.mode.comment"))
        .onChanged { context.resetConnectionPresentation() }
    }.visibleIf(selected)

    panel.row(AgentsNextEditBundle.message("next.edit.providers.configurable.mercury.model")) {
      // The probe URL is a lambda, so it is read each time and uses the current mercuryMode.
      // "mercury-edit-2" is the only bundled model.
      modelSelectorField(
        context = context,
        apiKeyState = apiKeyState,
        selectedModel = context.providerSettings::mercuryModel,
        bundledModels = { listOf("mercury-edit-2") },
        readApiKey = context.providerSettings::readMercuryApiKeyBlocking,
        modelsProbeBaseUrl = { InceptionMercury.modelsProbeBaseUrl(context.providerSettings.mercuryMode) },
        commentText = AgentsNextEditBundle.message("next.edit.providers.configurable.mercury.model.comment"),
      )
    }.visibleIf(selected)
  }

  /**
   * Stays true from a key edit until persistPendingApiKey has finished its write.
   */
  override fun hasPendingCredentials(): Boolean = apiKeyState.isModified

  override suspend fun persistAllPendingCredentials(context: NextEditProviderSettingsContext) {
    persistPendingApiKey(context.providerSettings)
  }

  override suspend fun verifyConnection(
    context: NextEditProviderSettingsContext,
    provider: NextEditAvailableProvider,
  ): NextEditProviderConnectionStatus {
    // The blocking stored-key reader is passed in with the field state to work out which key to
    // test.
    val apiKey = apiKeyState.currentApiKey(context.providerSettings::readMercuryApiKeyBlocking)
    return NextEditOpenAiConnectionVerifier.verify(
      provider = provider.kind,
      providerId = provider.id,
      displayName = provider.displayNameOrFallback(),
      baseUrl = InceptionMercury.requestBaseUrl(),
      apiKey = apiKey,
      endpointType = InceptionMercury.endpointType(context.providerSettings.mercuryMode),
      model = context.providerSettings.mercuryModel,
      verifyApiKeyWithCompletion = true,
    )
  }

  private suspend fun persistPendingApiKey(providerSettings: NextEditProviderSettingsManager) {
    // Returns without writing when the key was not edited.
    if (!apiKeyState.isModified) {
      return
    }
    val value = apiKeyState.value
    // The settings write runs on Dispatchers.IO instead of the caller's dispatcher.
    withContext(Dispatchers.IO) {
      providerSettings.setMercuryApiKey(value)
    }
    // The flag is cleared only after setMercuryApiKey returns. If the write throws, the flag stays
    // set and hasPendingCredentials keeps reporting true.
    apiKeyState.isModified = false
  }

  /**
   * The when covers both modes with no else branch, so a new MercuryMode entry won't compile until
   * it is given a label.
   */
  private fun mercuryModeLabel(mode: MercuryMode): String =
    when (mode) {
      MercuryMode.EDIT -> AgentsNextEditBundle.message("next.edit.providers.configurable.mercury.mode.edit")
      MercuryMode.FIM -> AgentsNextEditBundle.message("next.edit.providers.configurable.mercury.mode.fim")
    }
}
