package com.intellij.openapi.project

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import java.util.function.Consumer
import javax.swing.Icon

/** Stand-in for the host's actions that may run while indexes are built (the stand-in never builds any). */
abstract class DumbAwareAction(text: String?, icon: Icon?) : AnAction(text, icon) {
  companion object {
    @JvmStatic
    fun create(text: String?, icon: Icon?, actionPerformed: Consumer<in AnActionEvent>): DumbAwareAction =
      object : DumbAwareAction(text, icon) {
        override fun actionPerformed(e: AnActionEvent) = actionPerformed.accept(e)
      }
  }
}
