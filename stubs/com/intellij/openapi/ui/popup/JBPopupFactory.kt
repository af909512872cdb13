/*
 * Shows a popup as an undecorated JDialog right below its owner, optionally kept on screen and
 * closed by Escape or loss of focus. The factory here is one fixed object, whereas the host gets
 * its abstract JBPopupFactory from application services.
 */
package com.intellij.openapi.ui.popup

import java.awt.Component
import java.awt.GraphicsEnvironment
import java.awt.event.KeyEvent
import java.awt.event.WindowEvent
import java.awt.event.WindowFocusListener
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.KeyStroke
import javax.swing.SwingUtilities

/**
 * Stand-in for the host's popups: an undecorated window under its owner component that closes on
 * Escape and when another window takes the focus.
 */
class JBPopupFactory private constructor() {
  fun createComponentPopupBuilder(content: JComponent, preferableFocusComponent: JComponent?): ComponentPopupBuilder =
    ComponentPopupBuilder(content, preferableFocusComponent)

  companion object {
    private val instance = JBPopupFactory()

    @JvmStatic
    fun getInstance(): JBPopupFactory = instance
  }
}

class ComponentPopupBuilder internal constructor(private val content: JComponent, private val focusComponent: JComponent?) {
  private var requestFocus = false
  private var cancelKeyEnabled = false
  private var cancelOnClickOutside = false
  private var locateWithinScreenBounds = false
  private var resizable = false

  fun setRequestFocus(requestFocus: Boolean): ComponentPopupBuilder = apply { this.requestFocus = requestFocus }

  /** Popups never block other windows in the stand-in. */
  fun setModalContext(modal: Boolean): ComponentPopupBuilder = this

  fun setCancelKeyEnabled(enabled: Boolean): ComponentPopupBuilder = apply { cancelKeyEnabled = enabled }

  fun setCancelOnClickOutside(cancel: Boolean): ComponentPopupBuilder = apply { cancelOnClickOutside = cancel }

  fun setLocateWithinScreenBounds(within: Boolean): ComponentPopupBuilder = apply { locateWithinScreenBounds = within }

  fun setResizable(resizable: Boolean): ComponentPopupBuilder = apply { this.resizable = resizable }

  /** The popup window always takes the focus in the stand-in. */
  fun setFocusable(focusable: Boolean): ComponentPopupBuilder = this

  fun createPopup(): JBPopup = JBPopup(this)

  internal fun show(owner: Component) {
    val window = JDialog(SwingUtilities.getWindowAncestor(owner))
    window.isUndecorated = true
    window.isResizable = resizable
    window.contentPane = content
    window.pack()
    val location = owner.locationOnScreen.apply { y += owner.height }
    if (locateWithinScreenBounds) {
      val screen = GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds
      location.x = location.x.coerceIn(screen.x, maxOf(screen.x, screen.x + screen.width - window.width))
      location.y = location.y.coerceIn(screen.y, maxOf(screen.y, screen.y + screen.height - window.height))
    }
    window.location = location
    if (cancelKeyEnabled) {
      window.rootPane.registerKeyboardAction({ window.dispose() }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW)
    }
    if (cancelOnClickOutside) {
      window.addWindowFocusListener(object : WindowFocusListener {
        override fun windowGainedFocus(e: WindowEvent) {}

        override fun windowLostFocus(e: WindowEvent) = window.dispose()
      })
    }
    window.isVisible = true
    if (requestFocus) focusComponent?.requestFocusInWindow()
  }
}

class JBPopup internal constructor(private val builder: ComponentPopupBuilder) {
  fun showUnderneathOf(component: Component) = builder.show(component)
}
