package com.intellij.ml.llm.nextEdits.agents.backend.context.semantic

import com.intellij.ml.llm.nextEdits.backend.diagnostics.BackendNextEditDiagnosticsLogger
import com.intellij.ml.llm.nextEdits.backend.history.SemanticWarmupHint
import com.intellij.ml.llm.nextEdits.backend.provider.agent.context.file.NextEditFilePath
import com.intellij.openapi.diagnostic.fileLogger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile

private const val DEFINITION_CONTEXT_LINES: Int = 50

private const val DEFINITION_MIN_DISTANCE_LINES: Int = 30

private const val USAGE_CONTEXT_LINES: Int = 8

private const val MAX_RAW_HITS_PER_TARGET: Int = 2

private const val MAX_PREPARED_DEFINITIONS: Int = 6

private const val MAX_PREPARED_USAGES: Int = 6

private const val RAW_USAGE_RESULT_LIMIT: Int = 12

private const val SELECTION_WAIT_BUDGET_MS: Long = 15L

private const val TYPING_WAIT_BUDGET_MS: Long = 30L

private const val DIRECT_WAIT_BUDGET_MS: Long = 50L

private const val CARET_MOVED_DEBOUNCE_MS: Long = 75L

private const val DOCUMENT_CHANGED_DEBOUNCE_MS: Long = 120L

private const val QUIET_BEFORE_LEXICAL_FALLBACK_MS: Long = 400L

private const val RAW_USAGE_MAX_WEIGHT: Long = 4L * 1024L * 1024L

private const val PREPARED_SNAPSHOT_MAX_WEIGHT: Long = 8L * 1024L * 1024L

private const val SEED_MAX_WEIGHT: Long = 2L * 1024L * 1024L

private val LOG = BackendNextEditDiagnosticsLogger(fileLogger())

/**
 * Prefers the project-relative path and treats "/" as no usable result, falling back to a path
 * relative to the guessed project directory; returns null when neither resolves.
 */
private fun VirtualFile.nextEditLoggingPath(project: Project): String? {
    val relativeToProject = NextEditFilePath.of(this, project).value
    return relativeToProject.takeIf { it != "/" }
           ?: ProjectUtil.guessProjectDir(project)?.let { VfsUtilCore.getRelativePath(this, it) }
}

/**
 * Caret moves settle sooner than edits, so they wait 75 ms while document and refactoring changes
 * wait 120 ms before warming up.
 */
private fun SemanticWarmupHint.debounceMs(): Long =
    when (this) {
        is SemanticWarmupHint.CaretMoved -> CARET_MOVED_DEBOUNCE_MS
        is SemanticWarmupHint.DocumentChanged,
        is SemanticWarmupHint.RefactoringChanged -> DOCUMENT_CHANGED_DEBOUNCE_MS
    }

/**
 * Only hints caused by text changes need committed PSI; a caret move leaves the document text
 * unchanged.
 */
private fun SemanticWarmupHint.requiresCommittedPsi(): Boolean =
    when (this) {
        is SemanticWarmupHint.CaretMoved -> false
        is SemanticWarmupHint.DocumentChanged,
        is SemanticWarmupHint.RefactoringChanged -> true
    }

/**
 * Resolved target identities and lexical terms are de-duplicated, so candidates that repeat a
 * target or a name map to the same cache key.
 */
private fun NesSemanticCaretSeed.toUsageSearchKey(): UsageSearchCacheKey {
    val languageId = currentFileType.name
    val semanticTargetIdentities =
        candidates
            .flatMap { candidate -> candidate.resolvedTargets.map(NesResolvedTargetCandidate::identity) }
            .distinct()
    val lexicalTerms =
        candidates
            .filter { it.canUseAsLexicalTerm }
            .map { it.name }
            .distinct()
    return UsageSearchCacheKey(
        currentFilePath,
        languageId,
        semanticTargetIdentities,
        lexicalTerms,
    )
}

/**
 * Approximate size for cache weighing: string lengths plus 32 per candidate and 64 per seed. One
 * candidate named "foo" with a single 10-character identity, a 20-character path and a
 * 40-character line weighs 3 + 10 + 32 + 20 + 40 + 64 = 169.
 */
private fun NesSemanticCaretSeed.weight(): Long {
    val currentFilePathWeight = currentFilePath.length.toLong()
    val currentLineTextWeight = currentLineText.length.toLong()
    val candidatesWeight =
        candidates.sumOf { candidate ->
            candidate.name.length.toLong() +
                candidate.resolvedTargets.sumOf { target -> target.identity.length.toLong() } +
                32L
        }
    return currentFilePathWeight + currentLineTextWeight + candidatesWeight + 64L
}

/**
 * Lower value ranks first: production sources 0, test sources 1, everything else, such as
 * libraries or excluded files, 2.
 */
private fun ProjectFileIndex.priorityOf(file: VirtualFile): Int =
    when {
        // Test sources also count as source content, so they must be excluded here to keep rank 0
        // for production code only.
        isInSourceContent(file) && !isInTestSourceContent(file) -> 0
        isInTestSourceContent(file) -> 1
        else -> 2
    }
