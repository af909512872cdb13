package com.intellij.psi.search.searches

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.psi.search.PsiSearchHelper
import com.intellij.psi.search.SearchScope
import com.intellij.psi.search.UsageSearchContext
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
      PsiSearchHelper.getInstance(element.project).processElementsWithWord(
        { leaf, _ -> leaf.reference?.takeIf { it.resolve() == element }?.let { consumer.process(it) } ?: true },
        searchScope, element.text, UsageSearchContext.IN_CODE, true,
      )
  }
}
