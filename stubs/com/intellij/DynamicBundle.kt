package com.intellij

import java.text.MessageFormat
import java.util.MissingResourceException
import java.util.ResourceBundle

/**
 * Stand-in for the host's message bundle: texts from the `bundleName` properties resource, formatted
 * with [MessageFormat]; a missing resource or key yields the key itself.
 */
open class DynamicBundle(private val pathToBundleClass: Class<*>, private val bundleName: String) {
  private val bundle: ResourceBundle? by lazy {
    try {
      // Always the root locale, unlike the host, which follows the chosen language.
      ResourceBundle.getBundle(bundleName, java.util.Locale.ROOT, pathToBundleClass.classLoader)
    }
    catch (_: MissingResourceException) {
      null
    }
  }

  fun getMessage(key: String, vararg params: Any): String {
    val pattern = bundle?.takeIf { it.containsKey(key) }?.getString(key) ?: return key
    return if (params.isEmpty()) pattern else MessageFormat.format(pattern, *params)
  }
}
