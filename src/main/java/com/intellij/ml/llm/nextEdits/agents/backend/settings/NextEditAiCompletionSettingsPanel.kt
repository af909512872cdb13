/*
 * Builds the Kotlin UI DSL rows for choosing a next-edit provider and testing its connection.
 * createRows lays out a blocker warning, a link to the inline completion settings, a provider
 * combo box bound to NextEditProviderSettingsManager, the provider-specific sections and a shared
 * connection row. On apply it stores the visible selection and, when needed, saves pending
 * credentials under a modal progress dialog. A test-connection click starts a job on uiScope that
 * runs the check on the IO dispatcher, then shows the result in every registered connection row
 * whose button is visible. Changing the selection cancels that job and clears the rows, and a
 * result for a provider that is no longer selected is dropped.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.settings

import com.intellij.icons.AllIcons
import com.intellij.ide.DataManager
import com.intellij.ml.llm.core.settings.ThirdPartyAiProviderFeatureSettingsContext
import com.intellij.ml.llm.nextEdits.agents.backend.AgentsNextEditBundle
import com.intellij.ml.llm.nextEdits.backend.provider.agent.NesAgentSelector
import com.intellij.ml.llm.nextEdits.backend.settings.NextEditProviderStatusController
import com.intellij.ml.llm.nextEdits.common.settings.NextEditAvailableProvider
import com.intellij.ml.llm.nextEdits.common.settings.NextEditConfiguredProvider
import com.intellij.ml.llm.nextEdits.common.settings.NextEditProviderConnectionState
import com.intellij.ml.llm.nextEdits.common.settings.NextEditProviderStatus
import com.intellij.ml.llm.nextEdits.common.settings.NextEditSuggestionAvailability
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.rethrowControlFlowException
import com.intellij.openapi.options.ex.Settings
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.platform.util.coroutines.childScope
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.MutableCollectionComboBoxModel
import com.intellij.ui.components.ActionLink
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.RightGap
import com.intellij.ui.dsl.builder.RowLayout
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.ui.dsl.builder.columns
import com.intellij.ui.dsl.listCellRenderer.textListCellRenderer
import com.intellij.ui.layout.ComponentPredicate
import java.util.concurrent.CancellationException
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.JLabel
import javax.swing.event.HyperlinkEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds the UI state for one settings panel: the coroutine scope, at most one running
 * verification, and the connection rows registered through addConnectionControlsRow.
 */
internal class NextEditAiCompletionSettingsPanel(
  featureContext: ThirdPartyAiProviderFeatureSettingsContext,
) {

  companion object {
    private val LOG = logger<NextEditAiCompletionSettingsPanel>()
  }

  private val project: Project = featureContext.project
  /**
   * A child of the feature scope, so it is cancelled with it. It runs on the EDT with any
   * modality, so status collection and verification results can update Swing components while the
   * modal settings dialog is open.
   */
  private val uiScope: CoroutineScope = featureContext.scope.childScope(
    name = "NextEditAiCompletionSettings",
    context = Dispatchers.EDT + ModalityState.any().asContextElement()
  )
  /**
   * The running verification, if any. cancelVerification cancels and clears it, and the job clears
   * it itself when it finishes.
   */
  private var verifyJob: Job? = null
  /**
   * Gets one entry per addConnectionControlsRow call, both the common row and rows added by
   * sections through the context. Entries are never removed.
   */
  private val connectionControls = mutableListOf<ConnectionControls>()

  val providerSettingsSections: NextEditProviderSettingsSections = NextEditProviderSettingsSections()
  /**
   * Assigned when the combo box is built. While it is null, verification, apply persistence and
   * the visibility predicate see no selection.
   */
  private var providerSelector: ComboBox<NextEditAvailableProvider>? = null
  /**
   * Holds the non-blank error message from the last ERROR or AUTH_REQUIRED result, which the View
   * details link shows. Any reset or new verification clears it.
   */
  private var lastConnectionErrorDetails: String? = null

  fun createRows(panel: Panel) {
    val providerSettings = NextEditProviderSettingsManager.getInstance()
    val availableProviders = NesAgentSelector.getAvailableProviders(project)
    // Tries an id match first, then a kind match, then the first provider. See
    // findSelectedProvider.
    val initialSelectedProvider = findSelectedProvider(availableProviders, providerSettings)
    val providerModel = MutableCollectionComboBoxModel(availableProviders.toMutableList(), initialSelectedProvider)
    // Assigned inside the provider row below. The onApply block reads it later, after the whole
    // panel has been built.
    lateinit var providerComboBox: Cell<ComboBox<NextEditAvailableProvider>>

    panel.panel {
      indent {
        addBlockerRow(this)

        row {
          text(AgentsNextEditBundle.message("next.edit.providers.configurable.inline.link")) { event ->
            if (event.eventType != HyperlinkEvent.EventType.ACTIVATED) return@text
            val source = event.inputEvent?.source as? JComponent ?: return@text
            val dataContext = DataManager.getInstance().getDataContext(source)
            // The Settings instance comes from the data context of the clicked component, so
            // navigation targets the settings dialog that contains this panel.
            NextEditAiCompletionNavigation.selectInlineCompletionSettings(Settings.KEY.getData(dataContext))
          }
        }

        row(AgentsNextEditBundle.message("next.edit.providers.configurable.provider.label")) {
          providerComboBox = comboBox(providerModel, textListCellRenderer { it?.displayNameOrFallback() })
            .bindItem(
              getter = { findSelectedProvider(availableProviders, providerSettings) },
              setter = { selectedProvider ->
                if (selectedProvider != null) {
                  // Runs when the bound value is applied. The stored provider changes, so any
                  // status shown for the old one is discarded.
                  providerSettings.setSelectedProvider(selectedProvider)
                  cancelVerification()
                  resetConnectionPresentation()
                }
              }
            )
            .columns(25)
            .applyToComponent { providerSelector = this }
            .onChanged {
              // Any change of the combo selection in the UI drops a running check and clears the
              // shown status, even before apply.
              cancelVerification()
              resetConnectionPresentation()
            }
        }.layout(RowLayout.PARENT_GRID)

        // The sections get the combo box through the context. They may add their own connection
        // rows via addConnectionControls, and those rows join connectionControls.
        providerSettingsSections.addRows(this, nextEditProviderSettingsContext(providerSettings, providerComboBox.component))
        // Only the common connection row is hidden for the OpenAI-compatible kind. Its own
        // controls can be added through the context's addConnectionControls.
        addConnectionControlsRow(this, notOpenAiSelectedPredicate())
      }
    }.onApply {
      // Runs first so that the kind read on the next line matches what the combo box shows, not a
      // stale stored value.
      persistVisibleSelectedProvider(providerSettings)
      val selectedProviderKind = providerSettings.selectedProvider.kind
      if (providerSettingsSections.hasPendingCredentials() || selectedProviderKind == NextEditConfiguredProvider.OPENAI_COMPATIBLE) {
        // Blocks the apply under a modal progress dialog until all pending credentials are saved.
        runWithModalProgressBlocking(project, AgentsNextEditBundle.message("next.edit.providers.configurable.saving.title")) {
          providerSettingsSections.persistAllPendingCredentials(nextEditProviderSettingsContext(providerSettings, providerComboBox.component))
        }
      }
    }
  }

  /**
   * Adds a warning row that starts hidden and is shown only while the provider status reports a
   * blocker.
   */
  private fun addBlockerRow(panel: Panel) {
    lateinit var blockerText: JEditorPane
    val blockerRow = panel.row {
      icon(AllIcons.General.Warning).gap(RightGap.SMALL)
      text("").applyToComponent {
        blockerText = this
      }
    }.visible(false)

    // Collects on the EDT for the lifetime of uiScope, so the row follows every status update
    // while the panel exists.
    uiScope.launch {
      NextEditProviderStatusController.getInstance(project).receiveProviderStatus().collect { status ->
        val blocker = status.blocker
        // When the blocker is null the old text is left in place, and only the row is hidden.
        blocker?.let { blockerText.text = it.presentableText() }
        blockerRow.visible(blocker != null)
      }
    }
  }

  fun nextEditProviderSettingsContext(
    providerSettings: NextEditProviderSettingsManager,
    providerSelector: ComboBox<NextEditAvailableProvider>? = null,
  ): NextEditProviderSettingsContext {
    // Passes method references, so sections can clear the status and register connection rows on
    // this instance.
    return NextEditProviderSettingsContext(
      project = project,
      providerSettings = providerSettings,
      providerComboBox = providerSelector,
      uiScope = uiScope,
      resetConnectionPresentation = ::resetConnectionPresentation,
      addConnectionControls = ::addConnectionControlsRow,
    )
  }

  /**
   * Builds a row with a test button, a status label and a details link, and registers them as one
   * ConnectionControls entry. If visibleIf is given, it controls the row's visibility.
   */
  fun addConnectionControlsRow(panel: Panel, visibleIf: ComponentPredicate?) {
    lateinit var testConnectionButton: JComponent
    lateinit var connectionStatusLabel: JLabel
    lateinit var viewDetailsLink: ActionLink
    val row = panel.row {
      // Leaves the first grid column empty, so under PARENT_GRID the controls line up with the
      // field column instead of the label column.
      placeholder()
      panel {
        row {
          button(AgentsNextEditBundle.message("next.edit.providers.configurable.test.connection")) {
            verifyCurrentSelection()
          }
            .accessibleName(AgentsNextEditBundle.message("next.edit.providers.configurable.test.connection.accessible.name"))
            .applyToComponent { testConnectionButton = this }

          // Starts hidden with an empty icon. showStatus fills it in and reset returns it to this
          // state.
          icon(AllIcons.Empty).applyToComponent {
            connectionStatusLabel = this
            isVisible = false
          }

          link(AgentsNextEditBundle.message("next.edit.providers.configurable.test.connection.view.details")) {
            // Does nothing when the last result had no error details.
            val details = lastConnectionErrorDetails ?: return@link
            NextEditConnectionErrorDetailsPopup.show(it.source as JComponent, details)
          }.applyToComponent {
            viewDetailsLink = this
            isVisible = false
          }
        }
      }
    }.layout(RowLayout.PARENT_GRID)
    connectionControls.add(
      ConnectionControls(
        button = testConnectionButton,
        label = connectionStatusLabel,
        viewDetailsLink = viewDetailsLink,
      )
    )
    // A row hidden by this predicate counts as inactive, because isActive checks the visibility of
    // its button.
    visibleIf?.let { row.visibleIf(it) }
  }

  /**
   * True unless the combo box currently selects an OPENAI_COMPATIBLE provider. With no selector or
   * no selection, the kind is null and the row stays visible.
   */
  private fun notOpenAiSelectedPredicate(): ComponentPredicate = object : ComponentPredicate() {
    override fun invoke(): Boolean =
      (providerSelector?.selectedItem as? NextEditAvailableProvider)?.kind != NextEditConfiguredProvider.OPENAI_COMPATIBLE

    override fun addListener(listener: (Boolean) -> Unit) {
      // Re-evaluates on every item event, both deselect and select, so the listener always gets
      // the current value.
      providerSelector?.addItemListener { listener(invoke()) }
    }
  }

  /**
   * Starts a single check for the provider shown in the combo box. It returns without doing
   * anything when nothing is selected.
   */
  private fun verifyCurrentSelection() {
    val selectedProvider = providerSelector?.selectedItem as? NextEditAvailableProvider ?: return
    cancelVerification()
    renderVerifyingStatus()
    verifyJob = uiScope.launch {
      val status = performProviderVerification(selectedProvider)
      // The selection may have changed while verifying; drop the stale result then
      val currentSelectedProvider = providerSelector?.selectedItem as? NextEditAvailableProvider
      // Compares by id. If the user started the check on provider A and the combo now shows B, the
      // result is thrown away and the rows are left as they are.
      if (currentSelectedProvider?.id != selectedProvider.id) {
        verifyJob = null
        return@launch
      }
      // A null status means the check threw an exception, so the rows go back to their empty state
      // instead of showing a result.
      if (status != null) {
        renderConnectionStatus(status)
      }
      else {
        resetConnectionPresentation()
      }
      verifyJob = null
    }
  }

  /**
   * Runs the section check on the IO dispatcher and wraps its connection status with suggestions
   * ENABLED and the current time. The non-null time makes renderConnectionStatus show the result,
   * even for NOT_CONFIGURED.
   */
  private suspend fun performProviderVerification(selectedProvider: NextEditAvailableProvider): NextEditProviderStatus? {
    return try {
      val providerSettings = NextEditProviderSettingsManager.getInstance()
      val connectionStatus = withContext(Dispatchers.IO) {
        providerSettingsSections.verifyCurrentSelection(nextEditProviderSettingsContext(providerSettings, providerSelector), selectedProvider)
      }
      NextEditProviderStatus(
        connection = connectionStatus,
        suggestions = NextEditSuggestionAvailability.ENABLED,
        lastVerificationEpochMs = System.currentTimeMillis(),
      )
    }
    catch (e: CancellationException) {
      // Rethrown so that a cancelled job ends without rendering anything.
      throw e
    }
    catch (e: Throwable) {
      // Control-flow exceptions also propagate. Any other failure is logged and turned into null.
      rethrowControlFlowException(e)
      LOG.warn("Failed to verify next edit provider", e)
      return null
    }
  }

  /**
   * Shows a spinner on the visible rows and clears the hidden ones, so a hidden row never keeps a
   * stale result.
   */
  private fun renderVerifyingStatus() {
    connectionControls.forEach { controls ->
      if (controls.isActive) {
        controls.showStatus(
          icon = AnimatedIcon.Default(),
          text = AgentsNextEditBundle.message("next.edit.providers.configurable.details.verifying")
        )
      }
      else {
        controls.reset()
      }
    }
    lastConnectionErrorDetails = null
  }

  fun resetConnectionPresentation() {
    connectionControls.forEach(ConnectionControls::reset)
    lastConnectionErrorDetails = null
  }

  /**
   * Search order: exact id match, then the same kind unless the stored kind is ACP, then the first
   * provider. It returns null only for an empty list. For example, a stored OPENAI_COMPATIBLE
   * provider whose id is missing falls back to another OPENAI_COMPATIBLE entry, but a missing ACP
   * provider falls back to the first entry.
   */
  private fun findSelectedProvider(
    providers: List<NextEditAvailableProvider>,
    providerSettings: NextEditProviderSettingsManager,
  ): NextEditAvailableProvider? {
    val selectedProvider = providerSettings.selectedProvider
    return providers.firstOrNull { it.id == selectedProvider.id } ?: providers.firstOrNull {
      selectedProvider.kind != NextEditConfiguredProvider.ACP && it.kind == selectedProvider.kind
    } ?: providers.firstOrNull()
  }

  private fun persistVisibleSelectedProvider(providerSettings: NextEditProviderSettingsManager) {
    val selectedProvider = providerSelector?.selectedItem as? NextEditAvailableProvider ?: return
    // Writes only when the visible choice differs from the stored one.
    if (!providerSettings.isSelectedProvider(selectedProvider)) {
      providerSettings.setSelectedProvider(selectedProvider)
    }
  }

  private fun renderConnectionStatus(status: NextEditProviderStatus) {
    if (status.isVerifying) {
      renderVerifyingStatus()
      return
    }
    // A result is shown when it carries a verification time or a state other than NOT_CONFIGURED.
    // An unverified NOT_CONFIGURED status only clears the rows.
    val showConnectionResult = status.lastVerificationEpochMs != null ||
                               status.connection.state != NextEditProviderConnectionState.NOT_CONFIGURED
    if (!showConnectionResult) {
      resetConnectionPresentation()
      return
    }

    val icon: Icon
    val text: String
    // Covers all four states, and each branch sets the icon, the text and the error details before
    // the rows are updated.
    when (status.connection.state) {
      NextEditProviderConnectionState.READY -> {
        icon = AllIcons.General.GreenCheckmark
        text = AgentsNextEditBundle.message("next.edit.providers.configurable.test.connection.result.success")
        lastConnectionErrorDetails = null
      }
      NextEditProviderConnectionState.ERROR -> {
        icon = AllIcons.General.Error
        text = AgentsNextEditBundle.message("next.edit.providers.configurable.test.connection.result.fail")
        // A blank or missing message becomes null, which keeps the View details link hidden.
        lastConnectionErrorDetails = status.connection.errorMessage?.takeIf(String::isNotBlank)
      }
      NextEditProviderConnectionState.AUTH_REQUIRED -> {
        icon = AllIcons.General.Error
        text = AgentsNextEditBundle.message("next.edit.providers.connection.auth.required")
        lastConnectionErrorDetails = status.connection.errorMessage?.takeIf(String::isNotBlank)
      }
      NextEditProviderConnectionState.NOT_CONFIGURED -> {
        icon = AllIcons.General.Warning
        text = AgentsNextEditBundle.message("next.edit.providers.connection.not.configured")
        lastConnectionErrorDetails = null
      }
    }
    val hasDetails = lastConnectionErrorDetails != null
    // Only rows whose button is visible show the result. Hidden rows are reset.
    connectionControls.forEach { controls ->
      if (controls.isActive) {
        controls.showStatus(icon, text, showDetails = hasDetails)
      }
      else {
        controls.reset()
      }
    }
  }

  private fun cancelVerification() {
    verifyJob?.cancel()
    verifyJob = null
  }

  private data class ConnectionControls(
    val button: JComponent,
    val label: JLabel,
    val viewDetailsLink: ActionLink,
  ) {
    /**
     * True only while the button is visible through its whole parent chain, so rows hidden by
     * visibleIf or by a hidden section are treated as inactive.
     */
    val isActive: Boolean
      get() = button.isVisibleInHierarchy()

    fun showStatus(
      icon: Icon,
      text: String,
      showDetails: Boolean = false,
    ) {
      label.icon = icon
      label.text = text
      label.isVisible = true
      // The link is shown only when there are error details for the popup to display.
      viewDetailsLink.isVisible = showDetails
    }

    /**
     * Returns the label and link to their initial hidden state, as set in
     * addConnectionControlsRow.
     */
    fun reset() {
      label.icon = AllIcons.Empty
      label.text = ""
      label.isVisible = false
      viewDetailsLink.isVisible = false
    }
  }
}
