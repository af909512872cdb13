/*
 * Holds a PSI element, a global search scope and an optional file path as one immutable value.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.context.semantic

import com.intellij.psi.PsiElement
import com.intellij.psi.search.GlobalSearchScope

internal data class SemanticTargetSearchData(
  val target: PsiElement,
  val scope: GlobalSearchScope,
  val targetFilePath: String?
)
