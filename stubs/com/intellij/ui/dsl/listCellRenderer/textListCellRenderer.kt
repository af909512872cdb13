package com.intellij.ui.dsl.listCellRenderer

import javax.swing.DefaultListCellRenderer
import javax.swing.ListCellRenderer

/** Stand-in for the host's list renderer builder: shows the text [textExtractor] gives for each value. */
fun <T> textListCellRenderer(textExtractor: (T) -> String?): ListCellRenderer<T> {
  val renderer = DefaultListCellRenderer()
  return ListCellRenderer { list, value, index, isSelected, cellHasFocus ->
    renderer.getListCellRendererComponent(list, textExtractor(value), index, isSelected, cellHasFocus)
  }
}
