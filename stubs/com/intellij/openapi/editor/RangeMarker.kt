package com.intellij.openapi.editor

/** Stand-in for the host's range marker: a range of a document that stays valid while it exists. */
interface RangeMarker {
  val isValid: Boolean

  val startOffset: Int

  val endOffset: Int
}
