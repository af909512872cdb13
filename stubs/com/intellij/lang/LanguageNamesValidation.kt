package com.intellij.lang

import com.intellij.lang.refactoring.NamesValidator
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

/**
 * Stand-in for the host's per-language names validators. A language without its own validator gets
 * one that accepts Java-style identifiers and knows no keywords.
 */
class LanguageNamesValidation private constructor() {
  private val validators = ConcurrentHashMap<Language, NamesValidator>()

  fun forLanguage(language: Language): NamesValidator = validators[language] ?: DefaultNamesValidator

  /** Makes [validator] the one of [language]. */
  fun register(language: Language, validator: NamesValidator) {
    validators[language] = validator
  }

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
