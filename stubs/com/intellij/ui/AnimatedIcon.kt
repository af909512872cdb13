package com.intellij.ui

import com.intellij.icons.DrawnIcon
import java.awt.BasicStroke
import java.awt.Color
import javax.swing.Icon

/** Stand-in for the host's animated icons: [Default] is the progress spinner, drawn as one still frame. */
abstract class AnimatedIcon(icon: Icon) : Icon by icon {
  class Default : AnimatedIcon(DrawnIcon {
    color = Color.GRAY
    stroke = BasicStroke(2f)
    drawArc(2, 2, 12, 12, 90, 270)
  })
}
