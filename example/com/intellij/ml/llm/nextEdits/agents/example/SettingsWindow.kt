package com.intellij.ml.llm.nextEdits.agents.example

import com.intellij.codeInsight.inline.completion.options.InlineCompletionConfigurable
import com.intellij.ide.DataManager
import com.intellij.ml.llm.core.settings.ThirdPartyAiProviderFeatureSettingsContext
import com.intellij.ml.llm.core.settings.ThirdPartyAiProviderFeatureSettingsContributor
import com.intellij.ml.llm.nextEdits.backend.provider.agent.NesAgentSelector
import com.intellij.ml.llm.nextEdits.backend.settings.NextEditProviderSettings
import com.intellij.ml.llm.nextEdits.backend.settings.NextEditProviderStatusController
import com.intellij.ml.llm.nextEdits.common.settings.NextEditProviderConnectionState
import com.intellij.ml.llm.nextEdits.common.settings.NextEditProviderConnectionStatus
import com.intellij.ml.llm.nextEdits.common.settings.NextEditProviderStatus
import com.intellij.ml.llm.nextEdits.common.settings.NextEditSuggestionAvailability
import com.intellij.openapi.components.service
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ex.Settings
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.dsl.builder.panel
import java.awt.BorderLayout
import java.awt.EventQueue
import java.awt.FlowLayout
import java.awt.Font
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.util.concurrent.CountDownLatch
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTabbedPane
import javax.swing.SwingConstants
import javax.swing.WindowConstants
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * The example's settings window: the registered contributors' blocks on the AI providers page, next
 * to the inline completion page they link to. OK checks the fields, then applies them, which saves
 * them, as the IDE's settings dialog does; Cancel closes without applying.
 */
internal object SettingsWindow {
  /**
   * Publishes the selected provider's offline status, as the engine does, so the page can show what
   * keeps suggestions off: a provider that is not ready.
   */
  private fun publishProviderStatus(project: Project) {
    // A selected provider that no selector answers for is shown as NOT_CONFIGURED, with the kind's
    // name as the provider name.
    val selected = service<NextEditProviderSettings>().getSelectedProvider()
    val connection = NesAgentSelector.getConnectionStatus(project, selected.id)
      ?: NextEditProviderConnectionStatus(selected.kind, selected.id, selected.kind.presentableName(), NextEditProviderConnectionState.NOT_CONFIGURED)
    val blocker = NextEditProviderStatus.Blocker { "Next edit suggestions wait for ${connection.providerName}: ${connection.state}" }
    // The blocker is attached only when the state is not READY. Suggestions are reported enabled,
    // with no verification time.
    NextEditProviderStatusController.getInstance(project).publishProviderStatus(NextEditProviderStatus(
      connection = connection,
      suggestions = NextEditSuggestionAvailability.ENABLED,
      lastVerificationEpochMs = null,
      blocker = blocker.takeIf { connection.state != NextEditProviderConnectionState.READY },
    ))
  }

  /** Shows the window and returns once it is closed. */
  fun show(project: Project): String {
    // Changed only by OK after a successful validation and apply. It is written on the event
    // thread and read after the latch, which orders the write before the read.
    var result = "Cancelled"
    // Ends with the window, as the IDE ends a settings page's scope when the page closes.
    val scope = CoroutineScope(SupervisorJob())
    // Released from windowClosed. DISPOSE_ON_CLOSE makes the close box, OK and Cancel all reach it
    // through dispose.
    val closed = CountDownLatch(1)
    // Published before the page is built, so the page starts with this status.
    publishProviderStatus(project)
    // The window is built on the event thread. invokeAndWait throws if called on that thread, so
    // show must be called from another thread.
    EventQueue.invokeAndWait {
      val page = providersPage(project, scope)
      val pages = JTabbedPane()
      val aiPage = JPanel(BorderLayout()).apply {
        border = BorderFactory.createEmptyBorder(8, 12, 8, 12)
        add(page, BorderLayout.NORTH)
      }
      pages.addTab("AI Providers", JScrollPane(aiPage).apply { border = null })
      pages.addTab("Inline Completion", JLabel("This example has no editor, so it has no inline completion options.", SwingConstants.CENTER))
      val inlineCompletion = InlineCompletionConfigurable()
      val settings = object : Settings() {
        // Only the inline completion configurable can be found; every other type gives null.
        override fun <T : Configurable> find(type: Class<T>): T? = inlineCompletion.takeIf(type::isInstance)?.let(type::cast)

        override fun select(configurable: Configurable): Any? {
          // Index 1 is the "Inline Completion" tab, so the order of addTab calls matters.
          if (configurable === inlineCompletion) pages.selectedIndex = 1
          return null
        }
      }
      // Controls inside the tabs find this Settings through the data context under Settings.KEY.
      // Any other data id gives null.
      DataManager.registerDataProvider(pages) { dataId -> settings.takeIf { dataId == Settings.KEY.name } }

      // A frame of its own: the page treats controls as shown only when every ancestor window is.
      val window = JFrame("Settings")
      window.defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
      // Releases the calling thread once the window is gone.
      window.addWindowListener(object : WindowAdapter() {
        override fun windowClosed(e: WindowEvent) = closed.countDown()
      })
      val ok = JButton("OK").apply {
        addActionListener {
          // Fields in error keep the window open; they show their messages.
          if (page.validateAll().isNotEmpty()) return@addActionListener
          // Applying also saves, so only validated fields reach the stored settings.
          page.apply()
          result = "Saved"
          window.dispose()
        }
      }
      val cancel = JButton("Cancel").apply { addActionListener { window.dispose() } }
      window.contentPane.add(pages, BorderLayout.CENTER)
      window.contentPane.add(JPanel(FlowLayout(FlowLayout.RIGHT)).apply { add(ok); add(cancel) }, BorderLayout.SOUTH)
      window.rootPane.defaultButton = ok
      window.setSize(900, 640)
      window.setLocationRelativeTo(null)
      window.isVisible = true
    }
    // Blocks the calling thread until the window closes.
    closed.await()
    // Cancels whatever the contributors launched in the page's scope.
    scope.cancel()
    return result
  }

  /** The AI providers page: each registered contributor's block under its name. */
  fun providersPage(project: Project, scope: CoroutineScope): DialogPanel = panel {
    // Blocks appear in extension list order, each under its bold display name.
    for (contributor in ThirdPartyAiProviderFeatureSettingsContributor.EP_NAME.extensionList) {
      row { label(contributor.displayName).applyToComponent { font = font.deriveFont(Font.BOLD) } }
      // Every contributor shares the same scope, which show cancels when the window closes.
      contributor.createRows(this, ThirdPartyAiProviderFeatureSettingsContext(project, scope))
    }
  }
}
