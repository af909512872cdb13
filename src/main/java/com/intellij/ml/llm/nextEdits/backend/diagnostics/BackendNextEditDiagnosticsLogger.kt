/*
 * Wraps an IntelliJ Logger so next-edit code logs through one type: each level check and message
 * overload passes straight to the delegate, and the inline trace variant reads the delegate's
 * trace flag before its lambda runs.
 */
package com.intellij.ml.llm.nextEdits.backend.diagnostics

import com.intellij.openapi.diagnostic.Logger
import org.jetbrains.annotations.ApiStatus

/** The logger of next-edit code; forwards everything to [delegate]. */
@ApiStatus.Internal
class BackendNextEditDiagnosticsLogger(private val delegate: Logger) : Logger() {
  override val isDebugEnabled: Boolean get() = delegate.isDebugEnabled

  override val isTraceEnabled: Boolean get() = delegate.isTraceEnabled

  override fun debug(message: String?, t: Throwable?) = delegate.debug(message, t)

  override fun info(message: String?, t: Throwable?) = delegate.info(message, t)

  override fun warn(message: String?, t: Throwable?) = delegate.warn(message, t)

  override fun error(message: String?, t: Throwable?) = delegate.error(message, t)

  /**
   * The inline lambda overload below also ends up here once its message is built.
   */
  override fun trace(message: String?) = delegate.trace(message)

  /** Builds the message only when trace output is on. */
  inline fun trace(message: () -> String) {
    if (isTraceEnabled) trace(message())
  }
}
