/*
 * Shows connection error text in a read-only, word-wrapped, scrollable popup placed below an owner
 * component, with a button that copies the text to the clipboard. The text area is wrapped in a
 * scroll pane and placed beside the copy button inside a padded panel. That panel becomes the
 * popup content, while the text area is passed as the component that receives initial focus.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.settings

import com.intellij.CommonBundle
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.ui.ScrollPaneFactory
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JTextArea
import kotlin.math.min

internal object NextEditConnectionErrorDetailsPopup {
  fun show(owner: JComponent, details: String) {
    // The width is capped at 500 pixels or a third of the screen width, whichever is smaller; on a
    // 1200-pixel-wide screen this gives 400.
    val availableWidth = Toolkit.getDefaultToolkit().screenSize.width / 3
    val preferredWidth = min(500, availableWidth)

    val textArea = JTextArea().apply {
      isEditable = false
      lineWrap = true
      wrapStyleWord = true
      text = details
    }

    val scrollPane = ScrollPaneFactory.createScrollPane(textArea, true).apply {
      preferredSize = Dimension(preferredWidth, 200)
    }

    // The action copies textArea.text when clicked rather than capturing the details argument.
    val copyAction = DumbAwareAction.create(CommonBundle.message("button.copy"), AllIcons.Actions.Copy) {
      CopyPasteManager.getInstance().setContents(StringSelection(textArea.text))
    }
    val copyButton = ActionButton(copyAction, null, "NextEditProviderSettings", ActionToolbar.NAVBAR_MINIMUM_BUTTON_SIZE)

    val content = JPanel(BorderLayout()).apply {
      add(scrollPane, BorderLayout.CENTER)
      add(JPanel(BorderLayout()).apply { add(copyButton, BorderLayout.NORTH) }, BorderLayout.LINE_END)
      border = BorderFactory.createEmptyBorder(10, 10, 10, 10)
    }

    JBPopupFactory.getInstance().createComponentPopupBuilder(content, textArea)
      .setRequestFocus(true)
      .setModalContext(false)
      .setCancelKeyEnabled(true)
      .setCancelOnClickOutside(true)
      .setLocateWithinScreenBounds(true)
      .setResizable(true)
      .setFocusable(true)
      .createPopup()
      .showUnderneathOf(owner)
  }
}
