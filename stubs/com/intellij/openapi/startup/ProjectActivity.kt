package com.intellij.openapi.startup

import com.intellij.openapi.project.Project

/** Stand-in for the host's post-startup activity, run once a project is opened. */
interface ProjectActivity {
  suspend fun execute(project: Project)
}
