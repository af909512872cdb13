/*
 * Creates the application on first use, whereas the platform's getApplication gives null until one
 * is set.
 */
package com.intellij.openapi.application

import com.intellij.serviceContainer.ComponentManagerImpl
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ConcurrentHashMap

/** Stand-in for the host's application holder: one application, created on first use. */
object ApplicationManager {
  private val instance: Application by lazy { ApplicationImpl() }

  @JvmStatic
  fun getApplication(): Application = instance
}

private class ApplicationImpl : ComponentManagerImpl(), Application {
  private val extensions = ConcurrentHashMap<String, MutableList<Any>>()

  override val isUnitTestMode: Boolean get() = false

  override fun registerExtension(pointName: String, extension: Any) {
    extensions.computeIfAbsent(pointName) { CopyOnWriteArrayList() }.add(extension)
  }

  override fun getExtensions(pointName: String): List<Any> = extensions[pointName].orEmpty().toList()
}
