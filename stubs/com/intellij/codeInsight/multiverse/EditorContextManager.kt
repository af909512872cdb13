package com.intellij.codeInsight.multiverse

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

/** Stand-in for the host's code-insight context: an opaque token of the context an editor shows. */
interface CodeInsightContext

/** Stand-in for the host's per-editor context lookup; every editor has the one default context. */
interface EditorContextManager {
  companion object {
    private val defaultContext = object : CodeInsightContext {}

    @JvmStatic
    fun getEditorContext(editor: Editor, project: Project): CodeInsightContext = defaultContext
  }
}
