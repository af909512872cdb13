package com.intellij.psi

import com.intellij.openapi.project.Project

/** Stand-in for the host's smart pointer: gives back its element while the element is valid. */
interface SmartPsiElementPointer<E : PsiElement> {
  val element: E?
}

/** Stand-in for the host's smart pointer factory. */
class SmartPointerManager private constructor() {
  fun <E : PsiElement> createSmartPsiElementPointer(element: E): SmartPsiElementPointer<E> = object : SmartPsiElementPointer<E> {
    // Null after any edit, unlike the platform's pointers.
    override val element: E? get() = element.takeIf { it.isValid }
  }

  companion object {
    private val instance = SmartPointerManager()

    @JvmStatic
    fun getInstance(project: Project): SmartPointerManager = instance
  }
}
