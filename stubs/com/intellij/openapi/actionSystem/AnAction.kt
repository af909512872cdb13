package com.intellij.openapi.actionSystem

import javax.swing.Icon

/** Stand-in for the host's actions: a text, an icon and what to do when performed. */
abstract class AnAction(val templateText: String?, val templateIcon: Icon?) {
  abstract fun actionPerformed(e: AnActionEvent)
}

/** Stand-in for the host's action event: names the place the action was performed from. */
class AnActionEvent(val place: String)

/** Stand-in for the host's per-place look of an action; the stand-in keeps none of its own. */
class Presentation
