/*
 * Sends a next-edit prompt to a third-party provider as a streaming completion and returns its
 * text as a flow, reporting timing and connection outcome to the given reporter. The request
 * starts on the IO dispatcher, with a suffix only for FIM contexts. A failure before streaming
 * reports timing and a connection failure, then rethrows. After that, the returned cold flow
 * records time to the first text chunk, reports stream errors and reports total timing once
 * collection ends. Cancellation is rethrown without a failure report or warning.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.transport

import com.intellij.ml.inline.completion.utils.CompletionStreamingUtils
import com.intellij.ml.llm.core.models.api.AiaLlmStreamText
import com.intellij.ml.llm.core.providers.ThirdPartyAIProvider
import com.intellij.ml.llm.core.providers.ThirdPartyLLMProfileId
import com.intellij.ml.llm.nextEdits.agents.backend.schema.RenderableFimPromptContext
import com.intellij.ml.llm.nextEdits.agents.backend.schema.RenderablePromptContext
import com.intellij.ml.llm.nextEdits.backend.diagnostics.BackendNextEditDiagnosticsLogger
import com.intellij.ml.llm.nextEdits.backend.diagnostics.NextEditProviderConnectionFailure
import com.intellij.ml.llm.nextEdits.backend.diagnostics.NextEditProviderReporter
import com.intellij.ml.llm.nextEdits.common.settings.NextEditProviderConnectionState
import com.intellij.openapi.diagnostic.Logger
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration
import kotlin.time.TimeSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach

/**
 * A [NesSuggestionTransport] that sends next-edit requests through a
 * [ThirdPartyAIProvider].
 *
 * FIM contexts are forwarded as prompt + suffix, while non-FIM contexts are
 * sent as prompt-only completion requests.
 */
class NesThirdPartyCompletionTransport<Context : RenderablePromptContext>(
  private val provider: ThirdPartyAIProvider,
  private val modelId: ThirdPartyLLMProfileId,
) : NesSuggestionTransport<Flow<String>, Context> {

  override suspend fun send(context: Context, reporter: NextEditProviderReporter): Flow<String> {
    return withContext(Dispatchers.IO) {
      val suffix = (context as? RenderableFimPromptContext)?.completionSuffix
      reporter.onModelCalled()
      val callMark = TimeSource.Monotonic.markNow()
      // Only the first text chunk sets this, because compareAndSet succeeds only while it is still
      // null. It stays null if no text chunk ever arrives.
      val firstChunkTtfb = AtomicReference<Duration?>(null)
      val stream = try {
        provider.streamingCompletion(modelId, context.prompt, suffix, context.stopTokens)
      }
      catch (t: Throwable) {
        // No stream exists here, so the timing is reported without a first-chunk value.
        reporter.reportTransportCall(NesTransportCallTiming(callMark.elapsedNow()))
        if (t !is CancellationException) {
          reportConnectionFailure(reporter, t)
          logger.warn("Third-party completion request failed before streaming started: provider=${provider.providerId}, model=$modelId", t)
        }
        throw t
      }
      // Success is reported once the stream object exists, before any chunk is collected, so a
      // later stream error can still report a failure.
      reporter.onProviderConnectionSucceeded()
      // The operators below run only when the caller collects the flow, in the caller's context
      // rather than inside this IO block.
      CompletionStreamingUtils.chunkLines(
        stream
          .filterIsInstance<AiaLlmStreamText>()
          .map { it.content }
          // remember when the first chunk arrived
          .onEach { firstChunkTtfb.compareAndSet(null, callMark.elapsedNow()) }
          .catch { t ->
            if (t !is CancellationException) {
              reportConnectionFailure(reporter, t)
              logger.warn("Third-party completion stream failed: provider=${provider.providerId}, model=$modelId", t)
            }
            throw t
          }
          .onCompletion {
            // onCompletion runs on normal end, error or cancellation, so timing is reported once
            // per collection in every case.
            reporter.reportTransportCall(NesTransportCallTiming(callMark.elapsedNow(), firstChunkTtfb.get()))
          }
      )
    }
  }

  private fun reportConnectionFailure(reporter: NextEditProviderReporter, throwable: Throwable) {
    reporter.onProviderConnectionFailed(
      NextEditProviderConnectionFailure(NextEditProviderConnectionState.ERROR, formatRequestError(throwable))
    )
  }

  private fun formatRequestError(throwable: Throwable): String {
    return buildString {
      append("Third-party completion request failed: ${provider.name} ($modelId)")
      appendLine()
      // The class name goes on the second line, for example "IOException: timeout". Without a
      // message only the name appears, and a class with no simple name, such as an anonymous one,
      // gives "Unknown error".
      append(throwable::class.simpleName ?: "Unknown error")
      throwable.message?.let {
        append(": ")
        append(it)
      }
    }
  }

  companion object {
    private val logger = BackendNextEditDiagnosticsLogger(Logger.getInstance(NesThirdPartyCompletionTransport.Companion::class.java))
  }
}
