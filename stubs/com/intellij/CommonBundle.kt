package com.intellij

/** Stand-in for the host's common UI texts: the few button labels the module asks for, else the key itself. */
object CommonBundle {
  private val messages = mapOf("button.copy" to "Copy")

  /**
   * Ignores params, unlike the host bundle, which formats them into the text.
   */
  @JvmStatic
  fun message(key: String, vararg params: Any): String = messages[key] ?: key
}
