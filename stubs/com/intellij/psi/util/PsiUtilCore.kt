package com.intellij.psi.util

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

/** Stand-in for the host's PSI utilities. */
object PsiUtilCore {
  /** The leaf of [file] covering [offset], or the file itself when none does. */
  @JvmStatic
  fun getElementAtOffset(file: PsiFile, offset: Int): PsiElement = file.findElementAt(offset) ?: file
}
