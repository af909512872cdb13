package com.intellij.psi

import com.intellij.openapi.vfs.VirtualFile

/** Stand-in for the host's PSI file: the root element of a file's syntax tree. */
interface PsiFile : PsiElement {
  val virtualFile: VirtualFile?

  val textLength: Int
}
