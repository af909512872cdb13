package com.intellij.psi.impl

import com.intellij.lang.Language
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiReference

/**
 * Stand-in PSI for a file over its [document]: a flat tree whose leaves are the word (identifier
 * characters), whitespace and single-symbol tokens of the current text. Leaves carry no references.
 */
class PsiPlainTextFile(
  override val project: Project,
  override val virtualFile: VirtualFile,
  val document: Document,
  override val language: Language,
) : PsiFile {
  private var parsed: Pair<String, List<Leaf>>? = null

  /** The leaves of the current text, re-split after each change. */
  val leaves: List<Leaf>
    @Synchronized get() {
      val text = document.text
      parsed?.let { (parsedText, leaves) -> if (parsedText === text) return leaves }
      return split(text).also { parsed = text to it }
    }

  private fun split(text: String): List<Leaf> {
    val result = ArrayList<Leaf>()
    var start = 0
    while (start < text.length) {
      val c = text[start]
      var end = start + 1
      val sameKind: ((Char) -> Boolean)? = when {
        c.isJavaIdentifierPart() -> Char::isJavaIdentifierPart
        c.isWhitespace() -> Char::isWhitespace
        else -> null
      }
      if (sameKind != null) while (end < text.length && sameKind(text[end])) end++
      result += Leaf(result, result.size, TextRange(start, end), text.substring(start, end))
      start = end
    }
    return result
  }

  override val containingFile: PsiFile get() = this
  override val parent: PsiElement? get() = null
  override val firstChild: PsiElement? get() = leaves.firstOrNull()
  override val nextSibling: PsiElement? get() = null
  override val textRange: TextRange get() = TextRange(0, textLength)
  override val text: String get() = document.text
  override val textLength: Int get() = document.textLength
  override val isValid: Boolean get() = virtualFile.isValid
  override val reference: PsiReference? get() = null
  override val references: Array<PsiReference> get() = emptyArray()

  override fun findElementAt(offset: Int): PsiElement? = leaves.firstOrNull { offset >= it.textRange.startOffset && offset < it.textRange.endOffset }

  override fun toString(): String = "PsiFile:${virtualFile.name}"

  /** A token of the file's text, one of [siblings] (the leaves the text was split into). */
  inner class Leaf(
    private val siblings: List<Leaf>,
    private val index: Int,
    override val textRange: TextRange,
    override val text: String,
  ) : PsiElement {
    override val project: Project get() = this@PsiPlainTextFile.project
    override val language: Language get() = this@PsiPlainTextFile.language
    override val containingFile: PsiFile get() = this@PsiPlainTextFile
    override val parent: PsiElement get() = this@PsiPlainTextFile
    override val firstChild: PsiElement? get() = null
    override val nextSibling: PsiElement? get() = siblings.getOrNull(index + 1)
    override val reference: PsiReference? get() = null
    override val references: Array<PsiReference> get() = emptyArray()

    /** Valid while the file exists and its text is still the one this leaf was split from. */
    override val isValid: Boolean get() = this@PsiPlainTextFile.isValid && leaves === siblings

    override fun findElementAt(offset: Int): PsiElement? = if (offset in text.indices) this else null

    override fun toString(): String = "Leaf($textRange, '$text')"
  }
}
