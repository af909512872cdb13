package com.intellij.openapi.project

import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile

/** Stand-in for the host's project utilities. */
object ProjectUtil {
  /** The project folder as a file, or null when there is no project or no folder. */
  @JvmStatic
  fun guessProjectDir(project: Project?): VirtualFile? =
    project?.basePath?.let { LocalFileSystem.getInstance().findFileByPath(it) }
}

fun Project.guessProjectDir(): VirtualFile? = ProjectUtil.guessProjectDir(this)
