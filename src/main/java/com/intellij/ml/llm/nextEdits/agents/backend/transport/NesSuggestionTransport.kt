package com.intellij.ml.llm.nextEdits.agents.backend.transport

import com.intellij.ml.llm.nextEdits.agents.backend.schema.PromptContext
import com.intellij.ml.llm.nextEdits.backend.diagnostics.NextEditProviderReporter

/**
 * Bridges rendered prompt context to a transport-specific request/response format.
 */
interface NesSuggestionTransport<out ModelOutput : Any, in Context : PromptContext> {
  /**
   * Sends a request context and returns the model output produced by the transport, or null when
   * the provider gave no usable response (the failure is already reported).
   *
   * Implementations should report provider telemetry through [reporter]
   * where applicable, and avoid mutating [ModelOutput].
   */
  suspend fun send(context: Context, reporter: NextEditProviderReporter): ModelOutput?
}
