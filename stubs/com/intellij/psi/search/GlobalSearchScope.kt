package com.intellij.psi.search

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** Stand-in for the host's search scope: a set of files. */
abstract class SearchScope {
  abstract fun contains(file: VirtualFile): Boolean

  /** The files in both scopes; in the stand-in every scope is global, so the result is one too. */
  open fun intersectWith(scope: SearchScope): SearchScope = GlobalSearchScope { contains(it) && scope.contains(it) }
}

/** Stand-in for the host's scope of whole files, given by a file filter. */
open class GlobalSearchScope(private val filter: (VirtualFile) -> Boolean) : SearchScope() {
  override fun contains(file: VirtualFile): Boolean = filter(file)

  companion object {
    /** The files under the project folder. */
    @JvmStatic
    fun projectScope(project: Project): GlobalSearchScope {
      val base = project.basePath
      return GlobalSearchScope { base != null && it.path.startsWith("$base/") }
    }

    @JvmStatic
    fun getScopeRestrictedByFileTypes(scope: GlobalSearchScope, vararg fileTypes: FileType): GlobalSearchScope =
      GlobalSearchScope { scope.contains(it) && it.fileType in fileTypes }
  }
}
