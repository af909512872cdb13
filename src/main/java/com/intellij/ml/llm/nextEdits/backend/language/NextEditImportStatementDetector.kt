package com.intellij.ml.llm.nextEdits.backend.language

import com.intellij.lang.Language
import org.jetbrains.annotations.ApiStatus

/** Tells whether a source line is an import statement of its language. */
@ApiStatus.Internal
fun interface NextEditImportStatementDetector {
  fun isImportStatement(line: String): Boolean

  companion object {
    /**
     * Matches the import forms of the common languages: `import`, `from x import`, `#include`,
     * `using x;`, `use x;` and `require(...)`.
     */
    private val IMPORT_LINE = Regex("""^\s*(import\b|from\s+\S+\s+import\b|#\s*include\b|using\s+[\w.]+\s*;|use\s+[\w:\\{}, ]+;|(const|let|var)\s+.+=\s*require\s*\()""")

    /**
     * Without MULTILINE, ^ anchors at the start of the given text, so only whitespace may come
     * before the import keyword.
     */
    private val DEFAULT = NextEditImportStatementDetector { IMPORT_LINE.containsMatchIn(it) }

    /** One pattern serves every language. */
    fun getOrDefault(language: Language): NextEditImportStatementDetector = DEFAULT
  }
}
