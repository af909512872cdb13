package com.intellij.openapi.editor

import com.intellij.openapi.project.Project

/** Stand-in for the host's editor factory. */
class EditorFactory private constructor() {
  fun createEditor(document: Document, project: Project?): Editor = EditorImpl(document, project)

  private class EditorImpl(override val document: Document, override val project: Project?) : Editor

  companion object {
    private val instance = EditorFactory()

    @JvmStatic
    fun getInstance(): EditorFactory = instance
  }
}
