package com.intellij.serviceContainer

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.SerializablePersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.project.Project
import com.intellij.platform.util.coroutines.childScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import java.lang.reflect.Constructor
import java.nio.file.Path

/**
 * Stand-in for the host's service container. A service is created on first request from its
 * registered implementation class (or the requested class itself), through a constructor whose
 * parameters are the owning [Project] and/or a [CoroutineScope] that lives as long as the container,
 * and is then cached. A created [SerializablePersistentStateComponent] with a `@State` storage gets
 * its state loaded from, and saved to, `<config>/options/<storage file name>.json`.
 */
abstract class ComponentManagerImpl : ComponentManager {
  /** Scope of this container; each service gets a child scope of it. */
  private val coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  private val implementations = HashMap<Class<*>, Class<*>>()
  private val services = HashMap<Class<*>, Any>()

  override fun registerService(serviceInterface: Class<*>, implementation: Class<*>) {
    synchronized(services) { implementations[serviceInterface] = implementation }
  }

  override fun <T> getService(serviceClass: Class<T>): T? = synchronized(services) {
    serviceClass.cast(services[serviceClass] ?: createService(implementations[serviceClass] ?: serviceClass)?.also { services[serviceClass] = it })
  }

  private fun createService(implementation: Class<*>): Any? {
    val constructor = implementation.declaredConstructors
      .filter { c -> c.parameterTypes.all { it == CoroutineScope::class.java || it == Project::class.java && this is Project } }
      .maxByOrNull { it.parameterCount }
      ?: return null
    constructor.isAccessible = true
    val service = constructor.newInstance(*arguments(constructor))
    val storage = implementation.getAnnotation(State::class.java)?.storages?.firstOrNull()?.value
    if (service is SerializablePersistentStateComponent<*> && !storage.isNullOrEmpty()) {
      // State is kept as JSON under the storage name with its extension swapped, unlike the host,
      // which writes XML to that file.
      service.attachStorage(Path.of(PathManager.getConfigPath(), "options", storage.substringBeforeLast('.') + ".json"))
    }
    return service
  }

  private fun arguments(constructor: Constructor<*>): Array<Any> = Array(constructor.parameterCount) { i ->
    if (constructor.parameterTypes[i] == Project::class.java) this
    else coroutineScope.childScope(constructor.declaringClass.name)
  }
}
