package com.intellij.openapi.fileTypes

import com.intellij.lang.Language
import java.util.concurrent.ConcurrentHashMap

/**
 * Stand-in for the host's file type registry: maps file extensions to file types, with a few common
 * languages known up front and plain text for anything else.
 */
class FileTypeManager private constructor() {
  private val byExtension = ConcurrentHashMap<String, FileType>()

  init {
    register("JAVA", "JAVA", "java")
    register("kotlin", "Kotlin", "kt", "kts")
    register("Python", "Python", "py")
    register("JavaScript", "JavaScript", "js", "jsx", "mjs")
    register("TypeScript", "TypeScript", "ts", "tsx")
    register("go", "Go", "go")
    register("Rust", "Rust", "rs")
  }

  /** Makes one file type of [languageId] the type of files with the given (lower-case) [extensions]. */
  private fun register(languageId: String, name: String, vararg extensions: String) {
    val fileType = LanguageFileType(Language.findOrCreate(languageId), name)
    extensions.forEach { byExtension[it] = fileType }
  }

  /**
   * Unknown extensions give plain text in this stub, unlike the platform, which gives
   * UnknownFileType.
   */
  fun getFileTypeByFileName(fileName: String): FileType =
    byExtension[fileName.substringAfterLast('.', "").lowercase()] ?: PlainTextFileType

  companion object {
    private val instance = FileTypeManager()

    @JvmStatic
    fun getInstance(): FileTypeManager = instance
  }
}

/** Type of files with no known language. */
object PlainTextFileType : LanguageFileType(Language.findOrCreate("TEXT"), "PLAIN_TEXT")
