package com.intellij.openapi.actionSystem.impl

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import java.awt.Dimension
import javax.swing.JButton

/** Stand-in for the host's toolbar button: shows the action's icon, its text as tooltip, and performs it on click. */
class ActionButton(action: AnAction, presentation: Presentation?, place: String, minimumSize: Dimension) : JButton(action.templateIcon) {
  init {
    toolTipText = action.templateText
    preferredSize = Dimension(maxOf(minimumSize.width, 24), maxOf(minimumSize.height, 24))
    isContentAreaFilled = false
    addActionListener { action.actionPerformed(AnActionEvent(place)) }
  }
}
