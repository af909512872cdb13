package com.intellij.psi.search

import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.impl.PsiPlainTextFile

/** Stand-in for a callback that receives each element containing a searched word. */
fun interface TextOccurenceProcessor {
  fun execute(element: PsiElement, offsetInElement: Int): Boolean
}

/** Stand-in for the host's word index search contexts. */
object UsageSearchContext {
  const val IN_CODE: Short = 0x1
}

/**
 * Stand-in for the host's word search: without a word index, it reads the words (identifier
 * tokens) of the project's files in the scope; every word counts as code.
 */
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

      /** Zero occurrences when no file of the scope but the ignored one has the word, otherwise few. */
      override fun isCheapEnoughToSearch(name: String, scope: GlobalSearchScope, fileToIgnoreOccurrencesIn: PsiFile?) =
        if (processElementsWithWord({ element, _ -> element.containingFile == fileToIgnoreOccurrencesIn }, scope, name, UsageSearchContext.IN_CODE, true)) {
          SearchCostResult.ZERO_OCCURRENCES
        }
        else {
          // This stub never returns TOO_MANY_OCCURRENCES, which the host returns for a word found
          // in too many files.
          SearchCostResult.FEW_OCCURRENCES
        }

      // searchContext is ignored here, while the host counts only words found in that context.
      override fun processElementsWithWord(
        processor: TextOccurenceProcessor,
        searchScope: SearchScope,
        text: String,
        searchContext: Short,
        caseSensitive: Boolean,
      ): Boolean = ProjectFileIndex.getInstance(project).iterateContent { file ->
        val psiFile = if (searchScope.contains(file)) PsiManager.getInstance(project).findFile(file) as? PsiPlainTextFile else null
        psiFile == null || psiFile.leaves.asSequence()
          .filter { it.text.equals(text, ignoreCase = !caseSensitive) }
          .all { processor.execute(it, 0) }
      }
    }
  }
}
