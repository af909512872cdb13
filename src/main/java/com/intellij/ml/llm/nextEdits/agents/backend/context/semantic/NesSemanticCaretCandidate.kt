/*
 * Describes a named candidate near the caret, with its distances, complexity score and resolved
 * targets.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.context.semantic

internal data class NesSemanticCaretCandidate(
    val name: String,
    val offset: Int,
    val lineDistance: Int,
    val caretDistance: Int,
    val complexityScore: Int,
    val resolvedTargets: List<NesResolvedTargetCandidate>,
) {
    /**
     * True when the name length reaches MIN_LEXICAL_TERM_LENGTH.
     */
    val canUseAsLexicalTerm: Boolean
        get() = name.length >= MIN_LEXICAL_TERM_LENGTH
}
