package com.intellij.openapi.editor

/** Stand-in for the host's caret: a position in its editor's document. */
interface Caret {
  val offset: Int
}

/** Stand-in for the host's caret model; the stand-in editor has one caret. */
interface CaretModel {
  val offset: Int

  /** Moves the caret, then tells the caret listeners. */
  fun moveToOffset(offset: Int)
}
