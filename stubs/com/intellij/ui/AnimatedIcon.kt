package com.intellij.ui

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.Icon

/** Stand-in for the host's animated icons: [Default] is the progress spinner, drawn as one still frame. */
abstract class AnimatedIcon : Icon {
  class Default : AnimatedIcon() {
    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
      val g2 = g.create(x, y, 16, 16) as Graphics2D
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
      g2.color = Color.GRAY
      g2.stroke = BasicStroke(2f)
      g2.drawArc(2, 2, 12, 12, 90, 270)
      g2.dispose()
    }

    override fun getIconWidth(): Int = 16

    override fun getIconHeight(): Int = 16
  }
}
