package com.intellij.psi

import com.intellij.openapi.util.TextRange

/** Stand-in for the host's PSI reference: a span of [element] that refers to another element. */
interface PsiReference {
  val element: PsiElement

  /** The span within [element], relative to its start. */
  val rangeInElement: TextRange

  fun resolve(): PsiElement?
}
