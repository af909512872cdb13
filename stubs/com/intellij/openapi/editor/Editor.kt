package com.intellij.openapi.editor

import com.intellij.openapi.project.Project

/** Stand-in for the host's text editor: a view of a [document] in a [project], with a caret. */
interface Editor {
  val document: Document

  val project: Project?

  val caretModel: CaretModel
}
