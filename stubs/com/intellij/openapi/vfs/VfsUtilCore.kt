package com.intellij.openapi.vfs

/** Stand-in for the host's file path utilities. */
object VfsUtilCore {
  /** The `/`-separated path of [file] below [ancestor] (`""` for the folder itself), or null when [ancestor] does not contain it. */
  @JvmStatic
  fun getRelativePath(file: VirtualFile, ancestor: VirtualFile): String? = when {
    file == ancestor -> ""
    file.path.startsWith(ancestor.path.trimEnd('/') + "/") -> file.path.substring(ancestor.path.trimEnd('/').length + 1)
    else -> null
  }
}
