package com.intellij.openapi.actionSystem

import java.awt.Dimension

/** Stand-in for the host's toolbar: only its button size. */
interface ActionToolbar {
  companion object {
    @JvmField
    val NAVBAR_MINIMUM_BUTTON_SIZE: Dimension = Dimension(20, 20)
  }
}
