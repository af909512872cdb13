package com.intellij.psi.search.searches

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.psi.search.SearchScope
import com.intellij.util.Processor
import com.intellij.util.Query

/** Stand-in for the host's reference search; the stand-in PSI has no references, so it finds none. */
object ReferencesSearch {
  @JvmStatic
  fun search(element: PsiElement, searchScope: SearchScope): Query<PsiReference> = object : Query<PsiReference> {
    override fun forEach(consumer: Processor<in PsiReference>): Boolean = true
  }
}
