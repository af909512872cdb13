package com.intellij.openapi.fileTypes

import com.intellij.lang.Language

/** Stand-in for the host's file type; one instance per type, so types compare by identity. */
interface FileType {
  val name: String
}

/** A file type whose files are written in [language]. */
open class LanguageFileType(val language: Language, override val name: String) : FileType {
  override fun toString(): String = name
}
