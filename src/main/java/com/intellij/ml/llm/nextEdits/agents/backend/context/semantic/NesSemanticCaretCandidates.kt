/*
 * Gathers identifier tokens from two lines above the caret through the caret line and packages the
 * closest ones into a seed for semantic context. collectSemanticCaretSeed walks the PSI leaves in
 * that window and turns each identifier leaf into a candidate through buildCaretCandidate, which
 * resolves its references into smart pointers. It drops duplicates by name plus resolved targets
 * and keeps the five best-ranked. Helpers read or hash trimmed line text, with line indices
 * clamped to the document.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.context.semantic

import com.intellij.lang.LanguageNamesValidation
import com.intellij.openapi.diagnostic.rethrowControlFlowException
import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiReference
import com.intellij.psi.SmartPointerManager
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.util.PsiUtilCore
import kotlin.math.abs
import kotlin.math.max

internal const val CARET_CANDIDATE_PREVIOUS_LINES = 2

private const val MAX_CARET_CANDIDATES = 5

internal const val CARET_COLUMN_BUCKET_SIZE = 8

internal const val MIN_LEXICAL_TERM_LENGTH = 3

internal fun collectSemanticCaretSeed(
  document: Document,
  psiFile: PsiFile,
  caretOffset: Int,
): NesSemanticCaretSeed? {
  if (document.lineCount == 0 || psiFile.textLength == 0) {
    return null
  }

  val virtualFile = psiFile.virtualFile ?: return null
  val clampedCaret = caretOffset.coerceIn(0, document.textLength)
  val caretLine = document.getLineNumber(clampedCaret)
  val minLine = max(0, caretLine - CARET_CANDIDATE_PREVIOUS_LINES)
  val startOffset = document.getLineStartOffset(minLine)
  // Capped at the PSI text length because the leaf walk below uses PSI offsets.
  val endOffset = document.getLineEndOffset(caretLine).coerceAtMost(psiFile.textLength)
  if (startOffset >= endOffset) {
    return null
  }

  val candidatesByKey = LinkedHashSet<String>()
  val candidates = mutableListOf<NesSemanticCaretCandidate>()
  // The last valid PSI offset is textLength - 1, so the start is capped there; an empty file was
  // rejected above.
  var currentLeaf: PsiElement? = PsiUtilCore.getElementAtOffset(psiFile, startOffset.coerceAtMost(psiFile.textLength - 1))

  // Leaves are visited in text order, and a leaf that starts before endOffset is kept even if it
  // runs past it.
  while (currentLeaf != null && currentLeaf.textRange.startOffset < endOffset) {
    buildCaretCandidate(
      document = document,
      leaf = currentLeaf,
      caretLine = caretLine,
      caretOffset = clampedCaret,
    )?.let {
      // Because leaves come left to right, the earliest of any duplicate candidates is the one
      // kept.
      if (candidatesByKey.add(it.identityKey())) {
        candidates += it
      }
    }
    currentLeaf = PsiTreeUtil.nextLeaf(currentLeaf)
  }

  // Candidates on the caret line (distance 0) come before any from the line above; for example,
  // caret-line tokens 3 and 10 characters away both outrank a token one line up, and ties go to
  // the higher complexity score.
  val topCandidates = candidates
    .sortedWith(
      compareBy<NesSemanticCaretCandidate> { it.lineDistance }
        .thenBy { it.caretDistance }
        .thenByDescending { it.complexityScore },
    )
    .take(MAX_CARET_CANDIDATES)
  if (topCandidates.isEmpty()) {
    return null
  }

  // A null key discards the whole seed, even when candidates were found.
  val seedKey = NesSemanticSeedKey.compute(document, psiFile, clampedCaret) ?: return null
  return NesSemanticCaretSeed(
    key = seedKey,
    currentFilePath = virtualFile.path,
    currentFileType = virtualFile.fileType,
    currentLineText = document.getLineText(caretLine),
    caretOffset = clampedCaret,
    caretLine = caretLine,
    candidates = topCandidates,
  )
}

private fun buildCaretCandidate(
  document: Document,
  leaf: PsiElement,
  caretLine: Int,
  caretOffset: Int,
): NesSemanticCaretCandidate? {
  if (!leaf.isValid || leaf.textRange.isEmpty) {
    return null
  }

  val text = leaf.text.trim()
  if (text.isEmpty()) {
    return null
  }

  if (!isCandidateIdentifier(leaf, text)) {
    return null
  }

  // References can hang off the leaf or its parent; the linked set keeps their order and removes
  // repeats.
  val references = linkedSetOf<PsiReference>()
  references += leaf.references
  leaf.parent?.reference?.let(references::add)

  val project = leaf.project
  val pointerManager = SmartPointerManager.getInstance(project)
  val targetCandidates = LinkedHashMap<String, NesResolvedTargetCandidate>()

  references.forEach { reference ->
    val resolved = try {
      reference.resolve()
    }
    catch (e: Exception) {
      // Control-flow exceptions such as cancellation still propagate; any other resolve failure
      // just skips this reference.
      rethrowControlFlowException(e)
      null
    } ?: return@forEach

    if (!resolved.isValid) {
      return@forEach
    }

    val targetFile = resolved.containingFile ?: return@forEach
    val vf = targetFile.virtualFile ?: return@forEach
    val filePath = vf.path
    // File path plus start offset stores a declaration once, even when several references reach
    // it.
    val targetIdentity = "$filePath:${resolved.textRange.startOffset}"
    targetCandidates.putIfAbsent(
      targetIdentity,
      NesResolvedTargetCandidate(
        identity = targetIdentity,
        pointer = pointerManager.createSmartPsiElementPointer(resolved),
      ),
    )
  }

  val candidateOffset = leaf.textRange.startOffset
  val candidateLine = document.getLineNumber(candidateOffset)
  return NesSemanticCaretCandidate(
    name = text,
    offset = candidateOffset,
    lineDistance = caretLine - candidateLine,
    caretDistance = abs(candidateOffset - caretOffset),
    complexityScore = candidateComplexityScore(text),
    resolvedTargets = targetCandidates.values.toList(),
  )
}

/**
 * Joins the name with each target identity, e.g. foo|/a/B.kt:120; unresolved leaves key on the
 * name alone, so repeated unresolved names collapse into one.
 */
private fun NesSemanticCaretCandidate.identityKey(): String {
  return if (resolvedTargets.isEmpty()) {
    name
  }
  else {
    buildString {
      append(name)
      resolvedTargets.forEach { target ->
        append('|')
        append(target.identity)
      }
    }
  }
}

private fun isCandidateIdentifier(
  leaf: PsiElement,
  text: String,
): Boolean {
  val nameValidator = LanguageNamesValidation.INSTANCE.forLanguage(leaf.language)
  val project = leaf.project
  return nameValidator.isIdentifier(text, project) && !nameValidator.isKeyword(text, project)
}

private fun candidateComplexityScore(text: String): Int {
  val underscoreCount = text.count { it == '_' }
  // Uppercase letters count only when some letter is lowercase, so MAX_SIZE scores max(1,0)*100+8
  // = 108, while fooBarBaz scores 2*100+9 = 209.
  val uppercaseCount = if (text.any { it.isLetter() && !it.isUpperCase() }) {
    text.count { it.isUpperCase() }
  }
  else {
    0
  }
  return max(underscoreCount, uppercaseCount) * 100 + text.length
}

internal fun buildWindowHash(
  document: Document,
  startLine: Int,
  endLine: Int,
): Int {
  // The text is trimmed before hashing, so leading or trailing whitespace in the window does not
  // change the hash.
  return document.getRangeText(startLine, endLine).hashCode()
}

private fun Document.getRangeText(
  startLine: Int,
  endLine: Int,
): String {
  // Lines outside the document are clamped to the first or last line instead of being rejected.
  val safeStartLine = startLine.coerceIn(0, lineCount - 1)
  val safeEndLine = endLine.coerceIn(0, lineCount - 1)
  return getText(
    TextRange(
      getLineStartOffset(safeStartLine),
      getLineEndOffset(safeEndLine),
    ),
  ).trim()
}

fun Document.getLineText(line: Int): String {
  val safeLine = line.coerceIn(0, lineCount - 1)
  return getText(
    TextRange(
      getLineStartOffset(safeLine),
      getLineEndOffset(safeLine),
    ),
  ).trim()
}
