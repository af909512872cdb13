package com.intellij.ml.llm.nextEdits.agents.backend

import com.intellij.ml.llm.nextEdits.agents.example.ExampleCommands
import com.intellij.ml.llm.nextEdits.agents.example.ExampleHost
import com.intellij.openapi.project.Project
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.createTempDirectory
import kotlin.io.path.writeText

/**
 * A folder holding [files] (path to text), opened as a project in the example host, with the
 * example's commands on it. Settings and stored keys go to a fresh config folder, one per JVM: each
 * test class runs in a JVM of its own.
 */
internal open class ExampleProject(vararg files: Pair<String, String>) {
  val dir: Path = createTempDirectory("project")

  /**
   * Initializers run in order, so the files are written before openProject below first sees the
   * folder.
   */
  init {
    for ((path, text) in files) write(path, text)
  }

  val project: Project = ExampleHost.openProject(dir.toString())

  val commands: ExampleCommands = ExampleCommands(project)

  /**
   * The parent folders are created first, so a nested path such as "src/a/B.kt" can be written.
   */
  fun write(path: String, text: String): Path = dir.resolve(path).apply { parent.createDirectories(); writeText(text) }

  companion object {
    /**
     * This runs when the class is first loaded, before any instance opens a project, so the host
     * picks up this config folder.
     */
    init {
      System.setProperty("idea.config.path", createTempDirectory("config").toString())
    }
  }
}
