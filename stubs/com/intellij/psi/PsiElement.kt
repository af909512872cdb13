package com.intellij.psi

import com.intellij.lang.Language
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange

/** Stand-in for the host's PSI element: a node of a file's syntax tree, with absolute file offsets. */
interface PsiElement {
  val project: Project

  val language: Language

  val containingFile: PsiFile?

  val parent: PsiElement?

  val firstChild: PsiElement?

  val nextSibling: PsiElement?

  val textRange: TextRange

  val text: String

  val isValid: Boolean

  /** The reference this element is, if any. */
  val reference: PsiReference?

  val references: Array<PsiReference>

  /** The deepest element (a leaf) covering [offset], relative to this element's start. */
  fun findElementAt(offset: Int): PsiElement?
}
