package com.intellij.openapi.project

import com.intellij.openapi.components.ComponentManager

/** Stand-in for the host's project: a named folder on disk and the container of project-level services. */
interface Project : ComponentManager {
  val name: String

  /** The project folder, with `/` separators. */
  val basePath: String?
}
