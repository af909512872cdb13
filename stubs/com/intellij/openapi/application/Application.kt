package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentManager

/** Stand-in for the host application: the application-level service container and extensions. */
interface Application : ComponentManager {
  /** Always false in the stand-in, so code paths are those of a running IDE. */
  val isUnitTestMode: Boolean

  /** Adds [extension] to the extension point [pointName], after those registered before. */
  fun registerExtension(pointName: String, extension: Any)

  /** The extensions registered under [pointName], in registration order. */
  fun getExtensions(pointName: String): List<Any>
}
