package com.intellij.psi.impl

import com.intellij.lang.Language
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiReference

/**
 * Stand-in for the host's PSI of a file, over its [document]: a flat tree whose leaves are the word
 * (identifier characters), whitespace and single-symbol tokens of the current text. An identifier
 * right after a declaring keyword (`class`, `fun`, `val`, `def`, ...) declares that name; any other
 * identifier is a reference to the name's declaration, looked up in its own file first, then in the
 * project's files.
 */
class PsiPlainTextFile(
  override val project: Project,
  override val virtualFile: VirtualFile,
  val document: Document,
  override val language: Language,
) : PsiFile {
  /** The leaves of one text, and the names it declares with their first declaring leaf. */
  private class Parsed(val text: String, val leaves: List<Leaf>, val declarations: Map<String, Leaf>)

  private var parsed: Parsed? = null

  /** The parse of the current text, redone after each change. */
  private val current: Parsed
    @Synchronized get() {
      val text = document.text
      parsed?.let { if (it.text === text) return it }
      return parse(text).also { parsed = it }
    }

  val leaves: List<Leaf> get() = current.leaves

  val declarations: Map<String, Leaf> get() = current.declarations

  private fun parse(text: String): Parsed {
    val leaves = ArrayList<Leaf>()
    val declarations = HashMap<String, Leaf>()
    var previousWord: String? = null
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
      val word = text.substring(start, end)
      val identifier = c.isJavaIdentifierStart()
      val declares = identifier && previousWord in DECLARING_KEYWORDS
      val leaf = Leaf(leaves, leaves.size, TextRange(start, end), word, isReference = identifier && !declares)
      leaves += leaf
      if (declares) declarations.putIfAbsent(word, leaf)
      if (!c.isWhitespace()) previousWord = word
      start = end
    }
    return Parsed(text, leaves, declarations)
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

  /** The first declaration of [name] in this file, then in the project's files in path order. */
  private fun findDeclaration(name: String): Leaf? {
    declarations[name]?.let { return it }
    var declaration: Leaf? = null
    ProjectFileIndex.getInstance(project).iterateContent { file ->
      declaration = (PsiManager.getInstance(project).findFile(file) as? PsiPlainTextFile)?.declarations?.get(name)
      declaration == null
    }
    return declaration
  }

  override fun findElementAt(offset: Int): PsiElement? = leaves.firstOrNull { offset >= it.textRange.startOffset && offset < it.textRange.endOffset }

  override fun toString(): String = "PsiFile:${virtualFile.name}"

  /**
   * A token of the file's text, one of [siblings] (the leaves the text was split into); an
   * [isReference] leaf refers to the declaration of its name.
   */
  inner class Leaf(
    private val siblings: List<Leaf>,
    private val index: Int,
    override val textRange: TextRange,
    override val text: String,
    isReference: Boolean,
  ) : PsiElement {
    override val project: Project get() = this@PsiPlainTextFile.project
    override val language: Language get() = this@PsiPlainTextFile.language
    override val containingFile: PsiFile get() = this@PsiPlainTextFile
    override val parent: PsiElement get() = this@PsiPlainTextFile
    override val firstChild: PsiElement? get() = null
    override val nextSibling: PsiElement? get() = siblings.getOrNull(index + 1)
    override val reference: PsiReference? = if (isReference) NameReference(this) else null
    override val references: Array<PsiReference> get() = listOfNotNull(reference).toTypedArray()

    /** Valid while the file exists and its text is still the one this leaf was split from. */
    override val isValid: Boolean get() = this@PsiPlainTextFile.isValid && leaves === siblings

    override fun findElementAt(offset: Int): PsiElement? = if (offset in text.indices) this else null

    override fun toString(): String = "Leaf($textRange, '$text')"
  }

  /** The whole of an identifier [element], resolving to the declaration of its name. */
  private inner class NameReference(override val element: Leaf) : PsiReference {
    override val rangeInElement: TextRange get() = TextRange(0, element.text.length)

    override fun resolve(): PsiElement? = findDeclaration(element.text)
  }
}

/** Words after which an identifier is the name being declared, in the common languages. */
private val DECLARING_KEYWORDS = setOf(
  "class", "interface", "object", "enum", "struct", "trait", "record", "type", "typealias",
  "fun", "def", "function", "fn", "func", "val", "var", "let", "const",
)
