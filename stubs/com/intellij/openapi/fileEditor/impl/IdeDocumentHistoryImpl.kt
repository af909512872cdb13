package com.intellij.openapi.fileEditor.impl

import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.vfs.VirtualFile

/** Stand-in for the host's navigation history implementation; only its place type is used. */
class IdeDocumentHistoryImpl private constructor() {
  /** A visited place: a file, the caret there, and when it was recorded. */
  class PlaceInfo(val file: VirtualFile, val caretPosition: RangeMarker?, val timeStamp: Long)
}
