package com.intellij.openapi.ui

import javax.swing.ComboBoxModel
import javax.swing.JComboBox

/** Stand-in for the host's combo box: a Swing combo box (the host's own popup kind is not modelled). */
open class ComboBox<E>(model: ComboBoxModel<E>) : JComboBox<E>(model) {
  /**
   * Ignored in this stub; the popup is always Swing's.
   */
  fun setSwingPopup(isSwingPopup: Boolean) {
  }
}
