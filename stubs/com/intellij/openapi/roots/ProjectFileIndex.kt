package com.intellij.openapi.roots

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes

/** Stand-in for the host's visitor of a project's files; returns false to stop. */
fun interface ContentIterator {
  fun processFile(fileOrDir: VirtualFile): Boolean
}

/**
 * Stand-in for the host's project file index. Without module roots, the content is the project
 * folder less hidden folders and the usual output folders (`build`, `out`, `target`,
 * `node_modules`); all of it counts as source, and as test source when a folder on a file's
 * project-relative path is named `test` or `tests`, or ends in `Test`.
 */
class ProjectFileIndex private constructor(private val project: Project) {
  private fun relativeSegments(file: VirtualFile): List<String>? {
    val base = project.basePath ?: return null
    if (!file.path.startsWith("$base/")) return null
    return file.path.removePrefix("$base/").split('/').dropLast(1)
  }

  fun isInContent(file: VirtualFile): Boolean = relativeSegments(file)?.none(::isExcluded) == true

  fun isInSourceContent(file: VirtualFile): Boolean = isInContent(file)

  fun isInTestSourceContent(file: VirtualFile): Boolean =
    isInContent(file) && relativeSegments(file)!!.any { it == "test" || it == "tests" || it.endsWith("Test") }

  /** Passes each content file (folders are not passed), in path order, until [processor] returns false. */
  fun iterateContent(processor: ContentIterator): Boolean {
    val base = Path.of(project.basePath ?: return true)
    val files = mutableListOf<Path>()
    Files.walkFileTree(base, object : SimpleFileVisitor<Path>() {
      override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult =
        if (dir != base && isExcluded(dir.fileName.toString())) FileVisitResult.SKIP_SUBTREE else FileVisitResult.CONTINUE

      override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
        if (attrs.isRegularFile) files.add(file)
        return FileVisitResult.CONTINUE
      }
    })
    // Only regular files reach the processor here; the platform's iteration also passes content
    // folders.
    return files.sorted().asSequence()
      .mapNotNull { LocalFileSystem.getInstance().findFileByNioPath(it) }
      .all { processor.processFile(it) }
  }

  private fun isExcluded(folderName: String): Boolean =
    folderName.startsWith(".") || folderName in OUTPUT_FOLDERS

  companion object {
    private val OUTPUT_FOLDERS = setOf("build", "out", "target", "node_modules")

    @JvmStatic
    fun getInstance(project: Project): ProjectFileIndex = ProjectFileIndex(project)
  }
}
