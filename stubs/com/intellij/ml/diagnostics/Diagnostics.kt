package com.intellij.ml.diagnostics

import com.intellij.openapi.diagnostic.Logger

/** Stand-in for the ML diagnostics utilities: lazily built debug messages and action timings. */
inline fun Logger.debug(message: () -> String) {
  if (isDebugEnabled) debug(message())
}

fun Logger.logActionTime(actionName: String, timeMs: Long) {
  debug { "$actionName took $timeMs ms" }
}
