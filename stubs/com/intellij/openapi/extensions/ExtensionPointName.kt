package com.intellij.openapi.extensions

import com.intellij.openapi.application.ApplicationManager

/** Stand-in for the host's extension point handle: lists what the application registered under [name]. */
class ExtensionPointName<T : Any>(val name: String) {
  @Suppress("UNCHECKED_CAST")
  val extensionList: List<T> get() = ApplicationManager.getApplication().getExtensions(name) as List<T>
}
