package com.intellij.openapi.roots

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * Stand-in for the host's project file index. Without module roots, a file counts as source when it
 * lies under the project folder, and as test source when a folder on its project-relative path is
 * named `test` or `tests`, or ends in `Test`.
 */
class ProjectFileIndex private constructor(private val project: Project) {
  private fun relativeSegments(file: VirtualFile): List<String>? {
    val base = project.basePath ?: return null
    if (!file.path.startsWith("$base/")) return null
    return file.path.removePrefix("$base/").split('/').dropLast(1)
  }

  fun isInSourceContent(file: VirtualFile): Boolean = relativeSegments(file) != null

  fun isInTestSourceContent(file: VirtualFile): Boolean =
    relativeSegments(file)?.any { it == "test" || it == "tests" || it.endsWith("Test") } == true

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ProjectFileIndex = ProjectFileIndex(project)
  }
}
