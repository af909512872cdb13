package com.intellij.openapi.util

import com.intellij.openapi.Disposable

/** Stand-in for the host's low-memory notifier; the stand-in never reports memory pressure. */
object LowMemoryWatcher {
  @JvmStatic
  fun register(runnable: Runnable, parentDisposable: Disposable) {
  }
}
