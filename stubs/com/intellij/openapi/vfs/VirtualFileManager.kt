package com.intellij.openapi.vfs

/** Stand-in for the host's file-by-URL lookup; only `file://` URLs exist. */
class VirtualFileManager private constructor() {
  fun findFileByUrl(url: String): VirtualFile? =
    if (url.startsWith("file://")) LocalFileSystem.getInstance().findFileByPath(url.removePrefix("file://")) else null

  companion object {
    private val instance = VirtualFileManager()

    @JvmStatic
    fun getInstance(): VirtualFileManager = instance
  }
}
