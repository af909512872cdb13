/*
 * Builds the rows of a next-edit provider settings form with the IntelliJ UI DSL: a masked API key
 * field, an editable base URL combo that checks for an http or https URL, a bounded max-tokens
 * field, and a model combo that can add the models a server lists. Each field writes user edits to
 * its bound property or SecretFieldState and calls resetConnectionPresentation on the shared
 * context. The key field and the model list load data through context.uiScope, and do nothing when
 * that scope is null. Writes made by the code itself raise a local flag so that the change
 * handlers ignore them.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.settings

import com.intellij.ml.llm.core.providers.OpenAiCompatibleProviderUrls
import com.intellij.ml.llm.nextEdits.agents.backend.AgentsNextEditBundle
import com.intellij.ml.llm.nextEdits.common.settings.NextEditAvailableProvider
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.util.NlsContexts
import com.intellij.ui.MutableCollectionComboBoxModel
import com.intellij.ui.dsl.builder.MutableProperty
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.columns
import com.intellij.ui.dsl.validation.Level
import java.net.URI
import javax.swing.event.PopupMenuEvent
import javax.swing.event.PopupMenuListener
import kotlin.reflect.KMutableProperty0
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.ApiStatus

private const val MASKED_SECRET_PLACEHOLDER = "********"
private val PROVIDER_TOKENS_RANGE = 1..1000000

/**
 * Range of the OpenAI-compatible token fields, the same as every provider's max tokens field.
 */
internal val OPEN_AI_PROVIDER_TOKENS_RANGE: IntRange = PROVIDER_TOKENS_RANGE

@ApiStatus.Internal
fun Row.apiKeyField(
    state: SecretFieldState,
    context: NextEditProviderSettingsContext,
    loadApiKey: () -> String,
    hasConfiguredApiKey: () -> Boolean,
    @NlsContexts.DetailedDescription commentText: String? = null,
    onChanged: (() -> Unit)? = null,
) {
    // The placeholder only appears when no key is held, the user has not edited the field and a
    // key is configured, so the field is not blank while the real key loads; currentApiKey treats
    // the placeholder as a request to load the stored key.
    if (state.value.isEmpty() && !state.isModified && hasConfiguredApiKey()) {
        state.value = MASKED_SECRET_PLACEHOLDER
    }
    // Suppresses change handling while the value is set programmatically
    var isInitializingValue = false
    val field = passwordField()
        .bind(
            { it.password.concatToString() },
            { component, value -> component.text = value },
            MutableProperty({ state.value }, { state.value = it }),
        )
        .onChanged {
            // Writing the field text in setInitialValue fires this handler; without the flag, a
            // loaded key would be marked as a user edit and the connection state reset.
            if (isInitializingValue) return@onChanged
            state.value = it.password.concatToString()
            state.isModified = true
            context.resetConnectionPresentation()
            onChanged?.invoke()
        }
        .columns(25)
    commentText?.let { field.contextHelp(it) }

    // Clears isModified after writing, so a value written here counts as unedited and a later
    // async load may still replace it.
    fun setInitialValue(value: String) {
        isInitializingValue = true
        try {
            state.value = value
            field.component.text = value
            state.isModified = false
        }
        finally {
            isInitializingValue = false
        }
    }

    setInitialValue(state.value)
    // The loaded key replaces the field only if it is non-empty and the user has not typed since,
    // so an edit made during the load is kept.
    context.uiScope?.launch {
        val loadedApiKey = withContext(Dispatchers.IO) { loadApiKey() }
        if (loadedApiKey.isNotEmpty() && !state.isModified) {
            setInitialValue(loadedApiKey)
        }
    }
}

/**
 * Picks the key to use: an edited value wins even when blank; otherwise an unedited real value;
 * otherwise the stored key is loaded on the IO dispatcher. For example, an unedited "********"
 * leads to loadApiKey(), while an edited "" returns "".
 */
suspend fun SecretFieldState.currentApiKey(loadApiKey: () -> String): String =
    if (isModified) {
        value
    }
    else if (value.isNotBlank() && value != MASKED_SECRET_PLACEHOLDER) {
        value
    }
    else {
        withContext(Dispatchers.IO) { loadApiKey() }
    }

@ApiStatus.Internal
fun Row.providerUrlField(
    textProperty: KMutableProperty0<String>,
    context: NextEditProviderSettingsContext,
    @NlsContexts.DetailedDescription commentText: String? = null,
    onChanged: ((String) -> Unit)? = null,
) {
    // Kept so that onChanged can read the selected item, which for an editable combo holds the
    // typed text.
    var combo: ComboBox<*>? = null
    val field = comboBox(OpenAiCompatibleProviderUrls.DEFAULT_OPTIONS)
        .applyToComponent {
            isEditable = true
            combo = this
        }
        .bindItem(textProperty::get) { textProperty.set(it ?: "") }
        .columns(25)
        .cellValidation { comboBox ->
            addInputRule(
                AgentsNextEditBundle.message(
                    "next.edit.providers.configurable.openai.url.validation",
                ),
                Level.ERROR,
            ) {
                val value = (comboBox.selectedItem as? String).orEmpty().trim()
                val hasValidHttpUrl = runCatching {
                    val uri = URI.create(value)
                    (uri.scheme == "http" || uri.scheme == "https") && !uri.host.isNullOrBlank()
                }.getOrDefault(false)
                value.isNotEmpty() && !hasValidHttpUrl
            }
        }
        .onChanged {
            // The trimmed text is stored on every change, not only on apply.
            val value = (combo?.selectedItem as? String).orEmpty().trim()
            textProperty.set(value)
            context.resetConnectionPresentation()
            onChanged?.invoke(value)
        }
    commentText?.let { field.contextHelp(it) }
}

@ApiStatus.Internal
fun Row.providerMaxTokensField(
    textProperty: KMutableProperty0<String>,
    context: NextEditProviderSettingsContext,
    @NlsContexts.DetailedDescription commentText: String? = null,
) {
    // The text is bound to textProperty as a string, and PROVIDER_TOKENS_RANGE is passed as the
    // allowed range.
    intTextField(PROVIDER_TOKENS_RANGE)
        .bindText(textProperty)
        .onChanged {
            context.resetConnectionPresentation()
        }
        .apply {
            commentText?.let { contextHelp(it) }
        }
    // Shows a unit label after the field in the same row.
    text(AgentsNextEditBundle.message("next.edit.providers.configurable.tokens.postfix"))
}

/**
 * An editable model combo box bound to [selectedModel] that offers [bundledModels]. The first time
 * its list opens, the models the server lists are fetched with the key and base URL as entered and
 * added; a failed fetch keeps the bundled list. [onInvalidatorReady] receives a callback that drops
 * the fetched models, so that the next opening fetches them again, e.g. after a key or URL edit.
 */
@ApiStatus.Internal
fun Row.modelSelectorField(
    context: NextEditProviderSettingsContext,
    apiKeyState: SecretFieldState,
    selectedModel: KMutableProperty0<String>,
    bundledModels: () -> List<String>,
    readApiKey: () -> String,
    modelsProbeBaseUrl: () -> String,
    @NlsContexts.DetailedDescription commentText: String? = null,
    onInvalidatorReady: ((() -> Unit) -> Unit)? = null,
    onModelSelected: ((String) -> Unit)? = null,
) {
    // Starts with the bundled models and the stored selection, even when that selection is not in
    // the list.
    val model = MutableCollectionComboBoxModel(bundledModels().toMutableList(), selectedModel.get())
    lateinit var combo: ComboBox<String>
    var fetchJob: Job? = null
    var hasFetchedModels = false
    // Suppresses change handling while the items are replaced
    var isReplacingItems = false

    fun showModels(models: List<String>) {
        isReplacingItems = true
        try {
            // Replacing the items resets the selection and the editor; both are put back, and text
            // typed but not yet committed stays in the editor.
            val selection = model.selectedItem
            val typedText = combo.editor.item
            model.removeAllElements()
            model.addAll(models)
            model.selectedItem = selection
            combo.editor.item = typedText
        }
        finally {
            isReplacingItems = false
        }
    }

    val field = comboBox(model)
        .applyToComponent {
            isEditable = true
            combo = this
            addPopupMenuListener(object : PopupMenuListener {
                override fun popupMenuWillBecomeVisible(e: PopupMenuEvent) {
                    // Fetches only once per invalidation, and never while a fetch is still
                    // running.
                    if (hasFetchedModels || fetchJob?.isActive == true) return
                    fetchJob = context.uiScope?.launch {
                        // Uses the base URL and key as currently entered; currentApiKey may load
                        // the stored key if the field is unedited.
                        val result = NextEditOpenAiConnectionVerifier.fetchModels(modelsProbeBaseUrl(), apiKeyState.currentApiKey(readApiKey))
                        // On failure hasFetchedModels stays false, so the next opening tries
                        // again.
                        if (result !is NextEditOpenAiModelsResult.Success) return@launch
                        hasFetchedModels = true
                        // Bundled models come first and duplicates are dropped: bundled [a, b] and
                        // fetched [b, c] give [a, b, c].
                        showModels((bundledModels() + result.modelIds).distinct())
                        // Reopening sizes the open list to the new items.
                        if (isPopupVisible) {
                            hidePopup()
                            showPopup()
                        }
                    }
                }

                override fun popupMenuWillBecomeInvisible(e: PopupMenuEvent) {}

                override fun popupMenuCanceled(e: PopupMenuEvent) {}
            })
        }
        .bindItem({ selectedModel.get() }, { selectedModel.set(it.orEmpty().trim()) })
        .columns(25)
        .onChanged {
            // removeAllElements and addAll in showModels change the selection; without this check,
            // selectedModel would be overwritten with a transient value.
            if (isReplacingItems) return@onChanged
            // Typed names are trimmed and stored at once, as the URL field does.
            val value = (it.selectedItem as? String).orEmpty().trim()
            selectedModel.set(value)
            context.resetConnectionPresentation()
            onModelSelected?.invoke(value)
        }
    commentText?.let { field.contextHelp(it) }
    // Cancels a running fetch and, if fetched models are shown, restores the bundled list; the
    // next opening then fetches again.
    onInvalidatorReady?.invoke {
        fetchJob?.cancel()
        if (hasFetchedModels) {
            hasFetchedModels = false
            showModels(bundledModels())
        }
    }
}

/**
 * requireNotNull throws IllegalArgumentException with this message when the context has no
 * provider combo box.
 */
internal fun NextEditProviderSettingsContext.requireProviderComboBox(): ComboBox<NextEditAvailableProvider> =
    requireNotNull(providerComboBox) { "Provider combo box is required while building provider settings rows" }
