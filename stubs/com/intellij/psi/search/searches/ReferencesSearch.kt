package com.intellij.psi.search.searches

import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiReference
import com.intellij.psi.impl.PsiPlainTextFile
import com.intellij.psi.search.SearchScope
import com.intellij.util.Processor
import com.intellij.util.Query

/**
 * Stand-in for the host's reference search: the references, among the project's files in the
 * scope, whose name is the element's text and that resolve to the element.
 */
object ReferencesSearch {
  @JvmStatic
  fun search(element: PsiElement, searchScope: SearchScope): Query<PsiReference> = object : Query<PsiReference> {
    override fun forEach(consumer: Processor<in PsiReference>): Boolean =
      ProjectFileIndex.getInstance(element.project).iterateContent { file ->
        val psiFile = if (searchScope.contains(file)) PsiManager.getInstance(element.project).findFile(file) as? PsiPlainTextFile else null
        psiFile == null || psiFile.leaves.asSequence()
          .filter { it.text == element.text }
          .mapNotNull { it.reference }
          .filter { it.resolve() == element }
          .all { consumer.process(it) }
      }
  }
}
