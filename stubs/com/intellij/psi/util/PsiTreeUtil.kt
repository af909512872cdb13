package com.intellij.psi.util

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

/** Stand-in for the host's PSI tree walking utilities. */
object PsiTreeUtil {
  /** The leaf following [element] in document order, or null at the end of its file. */
  @JvmStatic
  fun nextLeaf(element: PsiElement): PsiElement? {
    var current = element
    while (current !is PsiFile) {
      val next = current.nextSibling
      if (next == null) {
        current = current.parent ?: return null
        continue
      }
      var leaf: PsiElement = next
      while (true) leaf = leaf.firstChild ?: return leaf
    }
    return null
  }
}
