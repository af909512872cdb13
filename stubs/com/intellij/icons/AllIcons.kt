/*
 * Icons here are fixed 16x16 Java2D drawings, unlike the platform's AllIcons, which loads its
 * icons from image resources.
 */
package com.intellij.icons

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.Path2D
import javax.swing.Icon

/** Stand-in for the host's icon set: plain 16x16 drawings of the few icons the settings page shows. */
object AllIcons {
  val Empty: Icon = DrawnIcon { }

  object General {
    val Warning: Icon = DrawnIcon {
      color = Color(0xE0, 0x9B, 0x1B)
      fill(Path2D.Double().apply { moveTo(8.0, 1.0); lineTo(15.0, 14.0); lineTo(1.0, 14.0); closePath() })
      color = Color.WHITE
      fillRect(7, 5, 2, 5)
      fillRect(7, 11, 2, 2)
    }

    val Error: Icon = DrawnIcon {
      color = Color(0xDB, 0x3B, 0x4B)
      fillOval(1, 1, 14, 14)
      color = Color.WHITE
      fillRect(7, 4, 2, 5)
      fillRect(7, 10, 2, 2)
    }

    val GreenCheckmark: Icon = DrawnIcon {
      color = Color(0x3E, 0x9B, 0x4F)
      stroke = BasicStroke(2f)
      draw(Path2D.Double().apply { moveTo(3.0, 8.0); lineTo(6.5, 11.5); lineTo(13.0, 4.0) })
    }
  }

  object Actions {
    val Copy: Icon = DrawnIcon {
      color = Color(0x6E, 0x6E, 0x6E)
      drawRect(2, 5, 8, 9)
      drawRect(5, 2, 8, 9)
    }
  }
}

/** A 16x16 icon painted by [draw], antialiased. */
internal class DrawnIcon(private val draw: Graphics2D.() -> Unit) : Icon {
  override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
    val g2 = g.create(x, y, 16, 16) as Graphics2D
    try {
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
      g2.draw()
    }
    finally {
      g2.dispose()
    }
  }

  override fun getIconWidth(): Int = 16

  override fun getIconHeight(): Int = 16
}
