package com.intellij.lang.refactoring

import com.intellij.openapi.project.Project

/** Stand-in for the host's per-language identifier and keyword check. */
interface NamesValidator {
  fun isKeyword(name: String, project: Project?): Boolean

  fun isIdentifier(name: String, project: Project?): Boolean
}
