package com.intellij.openapi.project

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.ex.IdeDocumentHistory
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.serviceContainer.ComponentManagerImpl
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import java.nio.file.Path

/** Stand-in for the host's project manager: opens folders on disk as projects. */
class ProjectManager private constructor() {
  /**
   * Opens the folder at [path] as a project, or returns null when it is not a folder. The project's
   * navigation history starts following its editors, then the startup activities registered under
   * `com.intellij.postStartupActivity` run, one after another, before the project is returned.
   */
  fun loadAndOpenProject(path: String): Project? {
    val dir = Path.of(path).toAbsolutePath().normalize()
    if (!Files.isDirectory(dir)) return null
    val project = ProjectImpl(dir)
    IdeDocumentHistory.getInstance(project)
    // Activities run here blocking, before the project is returned; the platform runs them after
    // opening, in the background.
    runBlocking {
      for (activity in STARTUP_ACTIVITY.extensionList) activity.execute(project)
    }
    return project
  }

  companion object {
    private val STARTUP_ACTIVITY = ExtensionPointName<ProjectActivity>("com.intellij.postStartupActivity")

    private val instance = ProjectManager()

    @JvmStatic
    fun getInstance(): ProjectManager = instance
  }
}

private class ProjectImpl(dir: Path) : ComponentManagerImpl(), Project {
  override val name: String = dir.fileName?.toString() ?: dir.toString()

  override val basePath: String = dir.toString().replace('\\', '/')

  override fun toString(): String = "Project(name=$name, basePath=$basePath)"
}
