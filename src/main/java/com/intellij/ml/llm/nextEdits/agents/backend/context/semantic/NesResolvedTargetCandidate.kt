/*
 * Pairs a string identity with a smart PSI pointer to one resolved target element.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.context.semantic

import com.intellij.psi.PsiElement
import com.intellij.psi.SmartPsiElementPointer

internal data class NesResolvedTargetCandidate(
    val identity: String,
    val pointer: SmartPsiElementPointer<PsiElement>,
)
