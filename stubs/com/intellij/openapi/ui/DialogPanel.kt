package com.intellij.openapi.ui

import java.awt.GridBagLayout
import javax.swing.JPanel

/** Stand-in for the host's DSL-built root panel: applies what its rows bound and checks their validation rules. */
class DialogPanel : JPanel(GridBagLayout()) {
  internal val applyActions = mutableListOf<() -> Unit>()
  internal val validators = mutableListOf<() -> String?>()

  /** Writes every bound component's value to its property, then runs the onApply callbacks, in the order they were added. */
  fun apply() = applyActions.forEach { it() }

  /** The messages of the failing error rules of the cells now shown; each failing cell also shows its message. */
  fun validateAll(): List<String> = validators.mapNotNull { it() }
}
