package com.intellij.openapi.util.registry

import java.util.concurrent.ConcurrentHashMap

/**
 * Stand-in for the host's registry of tuning keys: a `-D<key>=<value>` system property wins, then the
 * default registered for the key (plugin.xml `<registryKey>`), then the default given by the caller.
 */
object Registry {
  private val registeredDefaults = ConcurrentHashMap<String, String>()

  /** Registers [defaultValue] for [key], as a `<registryKey>` declaration does. */
  @JvmStatic
  fun registerKey(key: String, defaultValue: String) {
    registeredDefaults[key] = defaultValue
  }

  private fun rawValue(key: String): String? = System.getProperty(key) ?: registeredDefaults[key]

  /**
   * Unknown keys give false here; the platform throws MissingResourceException.
   */
  @JvmStatic
  fun `is`(key: String): Boolean = `is`(key, false)

  @JvmStatic
  fun `is`(key: String, defaultValue: Boolean): Boolean = rawValue(key)?.trim()?.toBoolean() ?: defaultValue

  @JvmStatic
  fun intValue(key: String, defaultValue: Int): Int = rawValue(key)?.trim()?.toIntOrNull() ?: defaultValue

  @JvmStatic
  fun stringValue(key: String): String = rawValue(key) ?: ""
}
