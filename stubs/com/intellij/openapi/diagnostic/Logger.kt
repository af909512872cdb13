package com.intellij.openapi.diagnostic

/**
 * Stand-in for the host's logger. Warnings and errors go to stderr; debug output (and info) of a
 * category is printed only when the category starts with one of the comma-separated prefixes in
 * the `idea.log.debug.categories` system property, and trace output likewise for
 * `idea.log.trace.categories`.
 */
abstract class Logger {
  abstract val isDebugEnabled: Boolean

  open val isTraceEnabled: Boolean get() = false

  abstract fun debug(message: String?, t: Throwable?)

  abstract fun info(message: String?, t: Throwable?)

  abstract fun warn(message: String?, t: Throwable?)

  abstract fun error(message: String?, t: Throwable?)

  open fun debug(message: String?) = debug(message, null)

  open fun trace(message: String?) {
    if (isTraceEnabled) debug(message, null)
  }

  open fun info(message: String?) = info(message, null)

  open fun warn(message: String?) = warn(message, null)

  open fun error(message: String?) = error(message, null)

  companion object {
    @JvmStatic
    fun getInstance(clazz: Class<*>): Logger = getInstance("#" + clazz.name)

    @JvmStatic
    fun getInstance(category: String): Logger = StderrLogger(category)
  }
}

private class StderrLogger(private val category: String) : Logger() {
  override val isDebugEnabled: Boolean = enabledFor("idea.log.debug.categories")

  override val isTraceEnabled: Boolean = enabledFor("idea.log.trace.categories")

  private fun enabledFor(property: String): Boolean =
    System.getProperty(property)?.split(',')?.any { it.isNotBlank() && category.removePrefix("#").startsWith(it.trim().removePrefix("#")) } == true

  override fun debug(message: String?, t: Throwable?) {
    if (isDebugEnabled || isTraceEnabled) print("DEBUG", message, t)
  }

  override fun info(message: String?, t: Throwable?) {
    // Info needs debug enabled here, unlike the platform logger, which logs info by default.
    if (isDebugEnabled) print("INFO", message, t)
  }

  override fun warn(message: String?, t: Throwable?) = print("WARN", message, t)

  override fun error(message: String?, t: Throwable?) = print("ERROR", message, t)

  private fun print(level: String, message: String?, t: Throwable?) {
    System.err.println("$level - $category - $message")
    t?.printStackTrace()
  }
}

/** Logger named after the calling file's class. */
@Suppress("NOTHING_TO_INLINE")
inline fun fileLogger(): Logger = Logger.getInstance(java.lang.invoke.MethodHandles.lookup().lookupClass())

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

inline fun <reified T : Any> T.thisLogger(): Logger = Logger.getInstance(T::class.java)

/** Rethrows [e] when it signals control flow (cancellation) rather than a failure; otherwise returns. */
fun rethrowControlFlowException(e: Throwable?) {
  // Only cancellation is rethrown here; the platform also rethrows its ControlFlowException.
  if (e is java.util.concurrent.CancellationException) throw e
}
