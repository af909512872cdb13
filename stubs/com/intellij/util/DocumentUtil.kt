package com.intellij.util

import com.intellij.openapi.editor.Document

/** Stand-in for the host's document utilities. */
object DocumentUtil {
  /** Start of the line containing [offset]; an offset outside the document is returned as is. */
  @JvmStatic
  fun getLineStartOffset(offset: Int, document: Document): Int =
    if (offset < 0 || offset > document.textLength) offset else document.getLineStartOffset(document.getLineNumber(offset))

  /** End (without separator) of the line containing [offset]; an offset outside the document is returned as is. */
  @JvmStatic
  fun getLineEndOffset(offset: Int, document: Document): Int =
    if (offset < 0 || offset > document.textLength) offset else document.getLineEndOffset(document.getLineNumber(offset))
}
