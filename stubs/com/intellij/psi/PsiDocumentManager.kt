package com.intellij.psi

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project

/** Stand-in for the host's PSI-to-document map; the stand-in PSI always matches its document. */
class PsiDocumentManager private constructor() {
  fun getDocument(file: PsiFile): Document? = file.virtualFile?.let { FileDocumentManager.getInstance().getDocument(it) }

  /** Runs [action] now, since the stand-in PSI is always committed; returns true. */
  fun performWhenAllCommitted(action: Runnable): Boolean {
    action.run()
    return true
  }

  companion object {
    private val instance = PsiDocumentManager()

    @JvmStatic
    fun getInstance(project: Project): PsiDocumentManager = instance
  }
}
