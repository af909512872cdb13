package com.intellij.openapi.application

/** Stand-in for the host's well-known directories. */
object PathManager {
  /** The `idea.config.path` system property, else `<user.home>/.nes-agents/config`. */
  @JvmStatic
  fun getConfigPath(): String =
    System.getProperty("idea.config.path") ?: (System.getProperty("user.home") + "/.nes-agents/config")
}
