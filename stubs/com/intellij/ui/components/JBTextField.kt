package com.intellij.ui.components

import com.intellij.util.ui.ComponentWithEmptyText
import com.intellij.util.ui.StatusText
import java.awt.Color
import java.awt.Graphics
import javax.swing.JTextField

/** Stand-in for the host's text field: a Swing field that shows [emptyText] in gray while it is empty. */
class JBTextField : JTextField(), ComponentWithEmptyText {
  override val emptyText: StatusText = StatusText(this)

  override fun paintComponent(g: Graphics) {
    super.paintComponent(g)
    if (text.isEmpty() && emptyText.text.isNotEmpty()) {
      g.color = Color.GRAY
      g.font = font
      g.drawString(emptyText.text, insets.left + 2, (height + g.fontMetrics.ascent - g.fontMetrics.descent) / 2)
    }
  }
}
