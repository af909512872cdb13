package com.intellij.openapi.options.ex

import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.options.Configurable

/** Stand-in for the host's open settings dialog, which its components reach through [KEY]. */
abstract class Settings {
  /** The dialog's page of [type], or null when it has none. */
  abstract fun <T : Configurable> find(type: Class<T>): T?

  /** Shows [configurable]'s page. */
  abstract fun select(configurable: Configurable): Any?

  companion object {
    @JvmField
    val KEY: DataKey<Settings> = DataKey.create("SettingsEditor")
  }
}
