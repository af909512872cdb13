package com.intellij.ml.llm.nextEdits.backend.provider.agent.context.file

import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.guessProjectDir
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.annotations.ApiStatus

/** The path of a file as prompts show it: relative to the project directory, `/`-separated. */
@ApiStatus.Internal
@JvmInline
value class NextEditFilePath(val value: String) {
  /**
   * getRelativePath gives a '/'-separated path, or null for a file outside the directory; that
   * null and a missing project directory both fall back to file.path.
   */
  companion object {
    /** Files outside the project directory keep their absolute path. */
    fun of(file: VirtualFile, project: Project): NextEditFilePath =
      NextEditFilePath(project.guessProjectDir()?.let { VfsUtilCore.getRelativePath(file, it) } ?: file.path)
  }
}

/** Resolves the prompt path of an open document. */
@ApiStatus.Internal
class NextEditFilePathForDocumentProvider(private val project: Project) {
  /** Null for a document that is not backed by a file. */
  fun getPathOrNull(document: Document): NextEditFilePath? =
    FileDocumentManager.getInstance().getFile(document)?.let { NextEditFilePath.of(it, project) }

  companion object {
    fun getInstance(project: Project): NextEditFilePathForDocumentProvider = project.service()
  }
}
