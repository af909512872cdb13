package com.intellij.lang

import com.intellij.lang.refactoring.NamesValidator
import com.intellij.openapi.project.Project

/**
 * Stand-in for the host's per-language names validators: every language gets one that accepts
 * Java-style identifiers and knows no keywords.
 */
class LanguageNamesValidation private constructor() {
  fun forLanguage(language: Language): NamesValidator = DefaultNamesValidator

  private object DefaultNamesValidator : NamesValidator {
    override fun isKeyword(name: String, project: Project?): Boolean = false

    override fun isIdentifier(name: String, project: Project?): Boolean =
      name.isNotEmpty() && name[0].isJavaIdentifierStart() && name.all { it.isJavaIdentifierPart() }
  }

  companion object {
    @JvmField
    val INSTANCE: LanguageNamesValidation = LanguageNamesValidation()
  }
}
