package com.intellij.psi

import com.intellij.lang.Language
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.impl.PsiPlainTextFile
import java.util.concurrent.ConcurrentHashMap

/** Stand-in for the host's PSI access of a project: one PSI file per file, in the language of its file type. */
class PsiManager private constructor(private val project: Project) {
  private val files = ConcurrentHashMap<VirtualFile, PsiFile>()

  /** The PSI of [file], or null when it has no document (a folder or a missing file). */
  fun findFile(file: VirtualFile): PsiFile? = files[file] ?: run {
    val document = FileDocumentManager.getInstance().getDocument(file) ?: return null
    val language = (file.fileType as? LanguageFileType)?.language ?: Language.findOrCreate("TEXT")
    files.computeIfAbsent(file) { PsiPlainTextFile(project, file, document, language) }
  }

  companion object {
    private val managers = ConcurrentHashMap<Project, PsiManager>()

    @JvmStatic
    fun getInstance(project: Project): PsiManager = managers.computeIfAbsent(project) { PsiManager(project) }
  }
}
