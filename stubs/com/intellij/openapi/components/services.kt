package com.intellij.openapi.components

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project

/** Stand-in for the host's service accessors: the application-level service of type [T]. */
inline fun <reified T : Any> service(): T =
  ApplicationManager.getApplication().getService(T::class.java) ?: error("No service ${T::class.java.name}")

/** The project-level service of type [T]. */
inline fun <reified T : Any> Project.service(): T =
  getService(T::class.java) ?: error("No project service ${T::class.java.name}")
