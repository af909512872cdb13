package com.intellij.ui.components

import java.awt.Color
import java.awt.Cursor
import javax.swing.BorderFactory
import javax.swing.JButton

/** Stand-in for the host's link: a button drawn as link text. */
class ActionLink(text: String) : JButton(text) {
  init {
    isContentAreaFilled = false
    isBorderPainted = false
    isFocusPainted = false
    border = BorderFactory.createEmptyBorder()
    foreground = Color(0x2F, 0x65, 0xCA)
    cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
  }
}
