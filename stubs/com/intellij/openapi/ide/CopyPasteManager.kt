package com.intellij.openapi.ide

import java.awt.datatransfer.Transferable

/** Stand-in for the host's clipboard: holds what was last set through it (the system clipboard is not read). */
class CopyPasteManager private constructor() {
  @Volatile
  var contents: Transferable? = null
    private set

  fun setContents(content: Transferable) {
    contents = content
  }

  companion object {
    private val instance = CopyPasteManager()

    @JvmStatic
    fun getInstance(): CopyPasteManager = instance
  }
}
