package com.intellij.psi.search

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

/** Stand-in for a callback that receives each element containing a searched word. */
fun interface TextOccurenceProcessor {
  fun execute(element: PsiElement, offsetInElement: Int): Boolean
}

/** Stand-in for the host's word index search contexts. */
object UsageSearchContext {
  const val IN_CODE: Short = 0x1
}

/** Stand-in for the host's word search; the stand-in has no word index, so it finds nothing. */
interface PsiSearchHelper {
  enum class SearchCostResult { ZERO_OCCURRENCES, FEW_OCCURRENCES, TOO_MANY_OCCURRENCES }

  /** The scope where usages of [element] can occur. */
  fun getCodeUsageScope(element: PsiElement): SearchScope

  fun isCheapEnoughToSearch(name: String, scope: GlobalSearchScope, fileToIgnoreOccurrencesIn: PsiFile?): SearchCostResult

  /** Calls [processor] for each occurrence of the word [text] in [searchScope]; false once it stops. */
  fun processElementsWithWord(
    processor: TextOccurenceProcessor,
    searchScope: SearchScope,
    text: String,
    searchContext: Short,
    caseSensitive: Boolean,
  ): Boolean

  companion object {
    @JvmStatic
    fun getInstance(project: Project): PsiSearchHelper = object : PsiSearchHelper {
      override fun getCodeUsageScope(element: PsiElement): SearchScope = GlobalSearchScope.projectScope(project)

      override fun isCheapEnoughToSearch(name: String, scope: GlobalSearchScope, fileToIgnoreOccurrencesIn: PsiFile?) =
        SearchCostResult.ZERO_OCCURRENCES

      override fun processElementsWithWord(
        processor: TextOccurenceProcessor,
        searchScope: SearchScope,
        text: String,
        searchContext: Short,
        caseSensitive: Boolean,
      ): Boolean = true
    }
  }
}
