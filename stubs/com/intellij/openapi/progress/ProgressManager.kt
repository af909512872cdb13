package com.intellij.openapi.progress

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/** Stand-in for the host's progress manager; blocking code has no cancellation indicator in the stand-in. */
object ProgressManager {
  /**
   * Never throws here, unlike the platform's, which throws ProcessCanceledException on
   * cancellation.
   */
  @JvmStatic
  fun checkCanceled() {
  }
}

/** Throws the coroutine's cancellation if it has been cancelled. */
suspend fun checkCanceled() = currentCoroutineContext().ensureActive()
