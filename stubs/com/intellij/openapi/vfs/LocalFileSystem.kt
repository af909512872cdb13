package com.intellij.openapi.vfs

import java.nio.file.Files
import java.nio.file.Path

/** Stand-in for the host's local file system: files on disk, found by path. */
class LocalFileSystem private constructor() {
  /** The existing file at [path] (`/` or system separators), or null. */
  fun findFileByPath(path: String): VirtualFile? = findFileByNioPath(Path.of(path))

  fun findFileByNioPath(path: Path): VirtualFile? {
    val normalized = path.toAbsolutePath().normalize()
    return if (Files.exists(normalized)) VirtualFile(normalized) else null
  }

  companion object {
    private val instance = LocalFileSystem()

    @JvmStatic
    fun getInstance(): LocalFileSystem = instance
  }
}
