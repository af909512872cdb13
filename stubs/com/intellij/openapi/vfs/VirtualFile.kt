package com.intellij.openapi.vfs

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeManager
import java.nio.file.Files
import java.nio.file.Path

/**
 * Stand-in for the host's virtual file: a file or folder on the local disk, identified by its
 * absolute, normalized path with `/` separators.
 */
class VirtualFile internal constructor(private val nioPath: Path) {
  val path: String = nioPath.toString().replace('\\', '/')

  val url: String get() = "file://$path"

  val name: String get() = nioPath.fileName?.toString() ?: path

  val isValid: Boolean get() = Files.exists(nioPath)

  val fileType: FileType get() = FileTypeManager.getInstance().getFileTypeByFileName(name)

  /** Last modification time in milliseconds. */
  val timeStamp: Long get() = if (isValid) Files.getLastModifiedTime(nioPath).toMillis() else 0

  fun toNioPath(): Path = nioPath

  /** The existing file at the `/`-separated [relPath] below this folder (`.` and `..` allowed), or null. */
  fun findFileByRelativePath(relPath: String): VirtualFile? =
    LocalFileSystem.getInstance().findFileByNioPath(nioPath.resolve(relPath.trimStart('/')))

  /**
   * Equal by path here; the platform keeps one instance per file.
   */
  override fun equals(other: Any?): Boolean = other is VirtualFile && other.path == path

  override fun hashCode(): Int = path.hashCode()

  override fun toString(): String = url
}
