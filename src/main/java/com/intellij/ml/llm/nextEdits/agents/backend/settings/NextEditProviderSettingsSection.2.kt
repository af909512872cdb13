package com.intellij.ml.llm.nextEdits.agents.backend.settings

import com.intellij.ml.llm.core.providers.OpenAiCompatibleProviderUrls
import com.intellij.ml.llm.nextEdits.agents.backend.AgentsNextEditBundle
import com.intellij.ml.llm.nextEdits.common.settings.NextEditAvailableProvider
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.util.NlsContexts
import com.intellij.ui.dsl.builder.MutableProperty
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.columns
import com.intellij.ui.dsl.validation.Level
import java.net.URI
import kotlin.reflect.KMutableProperty0
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.ApiStatus

private const val MASKED_SECRET_PLACEHOLDER = "********"
private val PROVIDER_TOKENS_RANGE = 1..1000000

@ApiStatus.Internal
fun Row.apiKeyField(
    state: SecretFieldState,
    context: NextEditProviderSettingsContext,
    loadApiKey: () -> String,
    hasConfiguredApiKey: () -> Boolean,
    @NlsContexts.DetailedDescription contextHelpDescription: String? = null,
    onChanged: (() -> Unit)? = null,
) {
    // Shows a placeholder when a key is stored but not yet loaded, so the field does not look
    // empty. This is skipped once the user has edited the value.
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
            // Programmatic writes from setInitialValue also fire this listener; without the guard
            // they would mark the state as user-modified.
            if (isInitializingValue) return@onChanged
            state.value = it.password.concatToString()
            state.isModified = true
            context.resetConnectionPresentation()
            onChanged?.invoke()
        }
        .columns(25)
    contextHelpDescription?.let { field.contextHelp(it) }

    fun setInitialValue(value: String) {
        isInitializingValue = true
        try {
            state.value = value
            field.component.text = value
            // The value shown came from storage or the placeholder, not the user, so the state is
            // left unmodified.
            state.isModified = false
        }
        finally {
            isInitializingValue = false
        }
    }

    setInitialValue(state.value)
    context.uiScope?.launch {
        // Runs the loader off the UI thread. The result is applied only when it is non-empty and
        // the user has not edited the field meanwhile, so a late load never overwrites typed
        // input.
        val loadedApiKey = withContext(Dispatchers.IO) { loadApiKey() }
        if (loadedApiKey.isNotEmpty() && !state.isModified) {
            setInitialValue(loadedApiKey)
        }
    }
}

/**
 * An edited value is returned even when blank, so clearing the field yields an empty key. An
 * unedited placeholder or blank value falls back to the stored key.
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
    @NlsContexts.DetailedDescription contextHelpDescription: String? = null,
    onChanged: ((String) -> Unit)? = null,
) {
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
                // URI.create throws on malformed input. Such input counts as invalid rather than
                // failing validation.
                val hasValidHttpUrl = runCatching {
                    val uri = URI.create(value)
                    (uri.scheme == "http" || uri.scheme == "https") && !uri.host.isNullOrBlank()
                }.getOrDefault(false)
                // An empty URL passes this rule. Only non-empty text that is not an http or https
                // URL with a host is reported.
                value.isNotEmpty() && !hasValidHttpUrl
            }
        }
        .onChanged {
            // The combo is editable, so the selected item may be typed text. It is trimmed before
            // being stored, and a null or non-string item becomes empty.
            val value = (combo?.selectedItem as? String).orEmpty().trim()
            textProperty.set(value)
            context.resetConnectionPresentation()
            onChanged?.invoke(value)
        }
    contextHelpDescription?.let { field.contextHelp(it) }
}

@ApiStatus.Internal
fun Row.providerMaxTokensField(
    textProperty: KMutableProperty0<String>,
    context: NextEditProviderSettingsContext,
    @NlsContexts.DetailedDescription contextHelpDescription: String? = null,
) {
    // Accepts whole numbers from 1 to 1000000. Zero and negative values fall outside the range.
    intTextField(PROVIDER_TOKENS_RANGE)
        .bindText(textProperty)
        .onChanged {
            context.resetConnectionPresentation()
        }
        .apply {
            contextHelpDescription?.let { contextHelp(it) }
        }
    text(AgentsNextEditBundle.message("next.edit.providers.configurable.tokens.postfix"))
}

internal fun NextEditProviderSettingsContext.requireProviderComboBox(): ComboBox<NextEditAvailableProvider> =
    requireNotNull(providerComboBox) { "Provider combo box is required while building provider settings rows" }
