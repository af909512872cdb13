package com.intellij.lang.injection

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

/** Stand-in for the host's language injection queries; the stand-in has no injected fragments. */
class InjectedLanguageManager private constructor() {
  /** The file holding [element]; with no injections, its own containing file. */
  fun getTopLevelFile(element: PsiElement): PsiFile = element as? PsiFile ?: element.containingFile!!

  /** Maps a range in an injected fragment to its host file; with no injections, the range itself. */
  fun injectedToHost(injectedContext: PsiElement, injectedTextRange: TextRange): TextRange = injectedTextRange

  companion object {
    private val instance = InjectedLanguageManager()

    @JvmStatic
    fun getInstance(project: Project): InjectedLanguageManager = instance
  }
}
