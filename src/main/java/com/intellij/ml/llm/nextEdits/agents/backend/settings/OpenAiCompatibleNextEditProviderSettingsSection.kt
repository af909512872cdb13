/*
 * Builds the settings rows for the OpenAI-compatible next-edit provider and later persists its API
 * key and tests its connection. API key edits stay pending in a SecretFieldState until
 * persistAllPendingCredentials writes them. Inside addRows, row callbacks share local variables
 * that later rows fill in: the model fetch invalidator, the schema combo, the token fields and the
 * routing status label. Editing the key or URL drops fetched model options, and the model probe
 * uses the URL as typed. Picking a model can switch the schema combo, refresh the token-field
 * placeholders and update the routing status label.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.settings

import com.intellij.icons.AllIcons
import com.intellij.ml.llm.nextEdits.agents.backend.AgentsNextEditBundle
import com.intellij.ml.llm.nextEdits.common.settings.NextEditAvailableProvider
import com.intellij.ml.llm.nextEdits.common.settings.NextEditConfiguredProvider
import com.intellij.ml.llm.nextEdits.common.settings.NextEditProviderConnectionStatus
import com.intellij.openapi.ui.ComboBox
import com.intellij.ui.MutableCollectionComboBoxModel
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.columns
import com.intellij.ui.dsl.listCellRenderer.textListCellRenderer
import com.intellij.ui.layout.ComponentPredicate
import com.intellij.util.ui.ComponentWithEmptyText
import javax.swing.Icon
import javax.swing.JLabel
import javax.swing.JTextField
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.Nls

@ApiStatus.Internal
class OpenAiCompatibleNextEditProviderSettingsSection : NextEditProviderSettingsSectionBase() {
  /**
   * Holds the key typed in the form; isModified marks an edit that has not been written, read by
   * hasPendingCredentials and cleared by persistPendingApiKey.
   */
  private val apiKeyState = SecretFieldState()

  /**
   * Matches by exact id only, so another provider with a different id is not handled by this
   * section even if it is of the same kind.
   */
  override fun matches(provider: NextEditAvailableProvider): Boolean {
    return provider.id == NextEditConfiguredProvider.OPENAI_COMPATIBLE.defaultProviderId
  }

  override fun addRows(panel: Panel, context: NextEditProviderSettingsContext): Unit = with(panel) {
    val selected = selectedIn(context)
    // These locals are assigned by rows built further down (the invalidator via
    // onInvalidatorReady, components via applyToComponent), so earlier callbacks read them as
    // nullable and skip their work while they are still null.
    var invalidateFetchedModelOptions: (() -> Unit)? = null
    // Tracks the URL as typed, before apply, so the model probe below queries the endpoint the
    // user is editing rather than the stored one.
    var liveBaseUrl = context.providerSettings.openAiBaseUrl
    var schemaSelector: ComboBox<OpenAiSchemaSelection>? = null
    var promptTokensField: JTextField? = null
    var outputTokensField: JTextField? = null
    var modelRoutingStatusLabel: JLabel? = null

    row {
      comment(AgentsNextEditBundle.message("next.edit.providers.configurable.openai.comment"))
    }.visibleIf(selected)

    row(AgentsNextEditBundle.message("next.edit.providers.configurable.openai.api.key")) {
      apiKeyField(
        state = apiKeyState,
        context = context,
        loadApiKey = context.providerSettings::readOpenAiApiKeyBlocking,
        hasConfiguredApiKey = context.providerSettings::hasOpenAiApiKeyConfigured,
        commentText = AgentsNextEditBundle.message("next.edit.providers.configurable.openai.api.key.comment"),
      ) {
        // A different key may see a different model list, so options fetched with the old key are
        // discarded.
        invalidateFetchedModelOptions?.invoke()
      }
    }.visibleIf(selected)

    row(AgentsNextEditBundle.message("next.edit.providers.configurable.openai.url")) {
      providerUrlField(
        textProperty = context.providerSettings::openAiBaseUrl,
        context = context,
        commentText = AgentsNextEditBundle.message("next.edit.providers.configurable.openai.url.comment"),
      ) {
        // Updated before invalidating so the next probe already reads the new URL.
        liveBaseUrl = it
        invalidateFetchedModelOptions?.invoke()
      }
    }.visibleIf(selected)

    context.addConnectionControls(this, selected)

    separator().visibleIf(selected)

    row(AgentsNextEditBundle.message("next.edit.providers.configurable.openai.model")) {
      // No bundled models are offered, so the list depends on the probe. In onModelSelected the
      // schema is adopted first, so the placeholder refresh and the status label read the combo
      // value that matches the new model; the chosen name is passed explicitly, and the stored
      // openAiModel is not relied on.
      modelSelectorField(
        context = context,
        apiKeyState = apiKeyState,
        selectedModel = context.providerSettings::openAiModel,
        bundledModels = { emptyList() },
        readApiKey = context.providerSettings::readOpenAiApiKeyBlocking,
        modelsProbeBaseUrl = { liveBaseUrl },
        commentText = AgentsNextEditBundle.message("next.edit.providers.configurable.openai.model.comment"),
        onInvalidatorReady = { invalidateFetchedModelOptions = it },
        onModelSelected = { model ->
          adoptSupportedModelSchema(
            schemaSelector = schemaSelector,
            context = context,
            modelName = model,
          )
          refreshResolvedSchemaPresentation(
            context = context,
            schemaSelector = schemaSelector,
            promptTokensField = promptTokensField,
            outputTokensField = outputTokensField,
            modelName = model,
          )
          updateModelRoutingStatus(
            modelRoutingStatusLabel = modelRoutingStatusLabel,
            selected = selected,
            modelName = model,
          )
        },
      )
    }.visibleIf(selected)

    row {
      // The empty placeholder cell fills the label column, so the status text lines up with the
      // input fields above it.
      placeholder()
      label("")
        .applyToComponent {
          modelRoutingStatusLabel = this
          // Starts hidden and blank; updateModelRoutingStatus sets its icon and text once a model
          // family is recognised.
          isVisible = false
        }
    }.visibleIf(selected)

    row(AgentsNextEditBundle.message("next.edit.providers.configurable.openai.max.tokens")) {
      // Any edit resets the shown connection result, because a test made with the old limit may no
      // longer hold.
      val field = intTextField(OPEN_AI_PROVIDER_TOKENS_RANGE)
        .bindText(context.providerSettings::openAiMaxTokens)
        .onChanged { context.resetConnectionPresentation() }
      // Kept so updateTokenPlaceholders can show the schema's context bound as empty text when the
      // field is blank.
      promptTokensField = field.component
      field.contextHelp(AgentsNextEditBundle.message("next.edit.providers.configurable.openai.max.tokens.comment"))
      text(AgentsNextEditBundle.message("next.edit.providers.configurable.tokens.postfix"))
    }.visibleIf(selected)

    row(AgentsNextEditBundle.message("next.edit.providers.configurable.openai.max.output.tokens")) {
      val field = intTextField(OPEN_AI_PROVIDER_TOKENS_RANGE)
        .bindText(context.providerSettings::openAiMaxOutputTokens)
        .onChanged { context.resetConnectionPresentation() }
      outputTokensField = field.component
      field.contextHelp(AgentsNextEditBundle.message("next.edit.providers.configurable.openai.max.output.tokens.comment"))
      text(AgentsNextEditBundle.message("next.edit.providers.configurable.tokens.postfix"))
    }.visibleIf(selected)

    row(AgentsNextEditBundle.message("next.edit.providers.configurable.openai.schema")) {
      comboBox(
        MutableCollectionComboBoxModel(OpenAiSchemaSelection.options().toMutableList()),
        textListCellRenderer { value -> value?.displayName },
      )
        .bindItem(
          getter = { OpenAiSchemaSelection.fromStoredSchemaId(context.providerSettings.openAiSchemaId) },
          setter = { context.providerSettings.openAiSchemaId = it?.storedSchemaId.orEmpty() },
        )
        .columns(25)
        .applyToComponent {
          setSwingPopup(false)
          // Captured so selectedSchemaSelection and adoptSupportedModelSchema work with the live,
          // unapplied selection.
          schemaSelector = this
        }
        .contextHelp(AgentsNextEditBundle.message("next.edit.providers.configurable.openai.schema.comment"))
        .onChanged {
          // A different schema has different default budgets, so the token placeholders are
          // recomputed from the new selection.
          refreshResolvedSchemaPresentation(
            context = context,
            schemaSelector = schemaSelector,
            promptTokensField = promptTokensField,
            outputTokensField = outputTokensField,
          )
          context.resetConnectionPresentation()
        }
    }.visibleIf(selected)

    // Runs once after every component exists, syncing placeholders and the status label with the
    // stored model and schema.
    refreshResolvedSchemaPresentation(
      context = context,
      schemaSelector = schemaSelector,
      promptTokensField = promptTokensField,
      outputTokensField = outputTokensField,
    )
    updateModelRoutingStatus(
      modelRoutingStatusLabel = modelRoutingStatusLabel,
      selected = selected,
      modelName = context.providerSettings.openAiModel,
    )
  }

  override fun hasPendingCredentials(): Boolean = apiKeyState.isModified

  override suspend fun persistAllPendingCredentials(context: NextEditProviderSettingsContext) {
    persistPendingApiKey(context.providerSettings)
  }

  override suspend fun verifyConnection(
    context: NextEditProviderSettingsContext,
    provider: NextEditAvailableProvider,
  ): NextEditProviderConnectionStatus {
    // apiKeyState is given the blocking reader for the stored key, so the test can use the key
    // held in the form without saving it first.
    val apiKey = apiKeyState.currentApiKey(context.providerSettings::readOpenAiApiKeyBlocking)
    val model = context.providerSettings.openAiModel
    // Uses the stored schema id and model, not the live combo, so unapplied UI changes are not
    // part of the test.
    val schema = resolveConfiguredOpenAiSchema(
      schemaId = context.providerSettings.openAiSchemaId,
      modelName = model,
    )
    return NextEditOpenAiConnectionVerifier.verify(
      provider = provider.kind,
      providerId = provider.id,
      displayName = provider.displayNameOrFallback(),
      baseUrl = context.providerSettings.openAiBaseUrl,
      apiKey = apiKey,
      endpointType = schema.requestDefaults.endpointType,
      model = model,
      schemaId = schema.id,
    )
  }

  /**
   * Writes nothing when the key is unchanged. The flag is cleared only after setOpenAiApiKey
   * returns, so if the write throws the key stays pending.
   */
  private suspend fun persistPendingApiKey(providerSettings: NextEditProviderSettingsManager) {
    if (!apiKeyState.isModified) {
      return
    }
    val value = apiKeyState.value
    // The write runs on the IO dispatcher, off the calling thread.
    withContext(Dispatchers.IO) {
      providerSettings.setOpenAiApiKey(value)
    }
    apiKeyState.isModified = false
  }

  private fun hideRoutingStatus(label: JLabel) {
    label.isVisible = false
    // Clearing the text as well keeps a stale message from showing when the label is made visible
    // again.
    label.text = ""
  }

  private fun showStatus(label: JLabel, icon: Icon, @Nls message: String) {
    label.icon = icon
    label.text = message
    label.isVisible = true
  }

  /**
   * What Auto routing makes of the model name: the recognised family and the schema it gets, or
   * null when no family is recognised.
   */
  private fun buildOpenAiModelStatus(modelName: String): OpenAiModelStatus? {
    val route = NextEditOpenAiModelRouting.routeModel(modelName)
    val family = route.matchedEntry ?: return null
    // The match on support covers both values: IMPLEMENTED gets a green check and NOT_IMPLEMENTED
    // a warning. Both messages name the family and the schema that routing picks.
    return when (family.support) {
      NextEditOpenAiModelRoutingSupport.IMPLEMENTED -> OpenAiModelStatus(
        icon = AllIcons.General.GreenCheckmark,
        message = AgentsNextEditBundle.message("next.edit.providers.configurable.openai.model.supported", family.displayName, route.schema.displayName),
      )
      NextEditOpenAiModelRoutingSupport.NOT_IMPLEMENTED -> OpenAiModelStatus(
        icon = AllIcons.General.Warning,
        message = AgentsNextEditBundle.message("next.edit.providers.configurable.openai.model.unsupported", family.displayName, route.schema.displayName),
      )
    }
  }

  private fun selectedSchemaSelection(
    schemaSelector: ComboBox<OpenAiSchemaSelection>?,
    context: NextEditProviderSettingsContext,
  ): OpenAiSchemaSelection {
    // Falls back to the stored id when the combo is not built yet or its item is not an
    // OpenAiSchemaSelection, for example when it is null.
    return schemaSelector?.selectedItem as? OpenAiSchemaSelection
           ?: OpenAiSchemaSelection.fromStoredSchemaId(context.providerSettings.openAiSchemaId)
  }

  private fun resolvedSchema(
    context: NextEditProviderSettingsContext,
    schemaSelector: ComboBox<OpenAiSchemaSelection>?,
    modelName: String = context.providerSettings.openAiModel,
  ): NextEditOpenAiPromptSchema {
    return selectedSchemaSelection(
      schemaSelector = schemaSelector,
      context = context,
    ).resolve(modelName = modelName)
  }

  private fun updateTokenPlaceholders(
    promptTokensField: JTextField?,
    outputTokensField: JTextField?,
    schema: NextEditOpenAiPromptSchema,
  ) {
    // Both overrides are passed as null, and the resulting bounds become the grey hint text. A
    // field that does not implement ComponentWithEmptyText is skipped by the safe cast.
    val budget = schema.resolveTokenBudget(null, null)
    (promptTokensField as? ComponentWithEmptyText)?.emptyText?.text = budget.modelContextUpperBoundTokens.toString()
    (outputTokensField as? ComponentWithEmptyText)?.emptyText?.text = budget.maxOutputTokens.toString()
  }

  private fun refreshResolvedSchemaPresentation(
    context: NextEditProviderSettingsContext,
    schemaSelector: ComboBox<OpenAiSchemaSelection>?,
    promptTokensField: JTextField?,
    outputTokensField: JTextField?,
    modelName: String = context.providerSettings.openAiModel,
  ) {
    updateTokenPlaceholders(
      promptTokensField = promptTokensField,
      outputTokensField = outputTokensField,
      schema = resolvedSchema(
        context = context,
        schemaSelector = schemaSelector,
        modelName = modelName,
      ),
    )
  }

  private fun adoptSupportedModelSchema(
    schemaSelector: ComboBox<OpenAiSchemaSelection>?,
    context: NextEditProviderSettingsContext,
    modelName: String,
  ) {
    val route = NextEditOpenAiModelRouting.routeModel(modelName)
    // Only a recognised family with IMPLEMENTED support changes the schema. An unknown model or a
    // NOT_IMPLEMENTED family leaves the user's choice untouched.
    if (route.matchedEntry?.support != NextEditOpenAiModelRoutingSupport.IMPLEMENTED) {
      return
    }

    val selection = OpenAiSchemaSelection.Manual(route.schema)
    if (schemaSelector != null) {
      // Comparing first avoids setting the same item again, which would fire the combo's onChanged
      // handler and reset the connection result needlessly.
      if (schemaSelector.selectedItem != selection) {
        schemaSelector.selectedItem = selection
      }
      return
    }

    // Without a combo, the schema id is written straight into settings so the adopted schema is
    // still kept.
    if (context.providerSettings.openAiSchemaId != selection.storedSchemaId) {
      context.providerSettings.openAiSchemaId = selection.storedSchemaId
    }
  }

  private fun updateModelRoutingStatus(
    modelRoutingStatusLabel: JLabel?,
    selected: ComponentPredicate,
    modelName: String,
  ) {
    // Nothing to update before the status row has created the label.
    val label = modelRoutingStatusLabel ?: return
    // When this provider is not the selected one, the label is hidden and cleared; its status is
    // not computed.
    if (!selected()) {
      hideRoutingStatus(label)
      return
    }

    val status = buildOpenAiModelStatus(modelName)
    if (status == null) {
      hideRoutingStatus(label)
    } else {
      showStatus(label, status.icon, status.message)
    }
  }

}
