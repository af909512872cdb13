package com.intellij.ui

import java.util.Vector
import javax.swing.DefaultComboBoxModel

/** Stand-in for the host's list-backed combo box model; [selection] is selected first (by default the first item). */
class MutableCollectionComboBoxModel<T>(items: MutableList<T>, selection: T? = items.firstOrNull()) : DefaultComboBoxModel<T>(Vector(items)) {
  init {
    selectedItem = selection
  }
}
