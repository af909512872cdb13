package com.intellij.util.ui

import javax.swing.JComponent

/** Stand-in for the host's components that show a hint while empty. */
interface ComponentWithEmptyText {
  val emptyText: StatusText
}

/** Stand-in for the host's status text: the hint [text], repainted on change. */
class StatusText(private val owner: JComponent) {
  var text: String = ""
    set(value) {
      field = value
      owner.repaint()
    }
}
