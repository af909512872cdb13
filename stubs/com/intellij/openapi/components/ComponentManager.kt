package com.intellij.openapi.components

/** Stand-in for the host's service container (the application or a project). */
interface ComponentManager {
  /** The service of [serviceClass], created on first request and cached in this container. */
  fun <T> getService(serviceClass: Class<T>): T?

  /** Makes [implementation] the class created when [serviceInterface] is requested. */
  fun registerService(serviceInterface: Class<*>, implementation: Class<*>)
}
