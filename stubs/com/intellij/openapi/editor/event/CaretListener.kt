package com.intellij.openapi.editor.event

import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor

/** Stand-in for the host's caret event: the [caret] of [editor] moved. */
class CaretEvent(val editor: Editor, val caret: Caret?)

/** Stand-in for the host's caret listener. */
interface CaretListener {
  fun caretPositionChanged(event: CaretEvent) {}
}
