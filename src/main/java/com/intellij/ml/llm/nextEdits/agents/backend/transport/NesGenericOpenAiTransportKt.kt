/*
 * Turns a rendered prompt context into an NesGenericOpenAiRequestSpec and, for tests, sends one
 * through NesGenericOpenAiTransport. The suffix is set only when the context is a FIM context.
 * Explicit stopTokens replace the context's own, and null falls back to them. The test helper's
 * builder passes only the endpoint type, so model, maxTokens, temperature and topP stay null in
 * its requests.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.transport

import com.intellij.ml.llm.nextEdits.agents.backend.schema.RenderableFimPromptContext
import com.intellij.ml.llm.nextEdits.agents.backend.schema.RenderablePromptContext
import com.intellij.ml.llm.nextEdits.backend.diagnostics.NextEditProviderReporter
import kotlinx.coroutines.flow.Flow
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.TestOnly

/**
 * Builds the request spec for OpenAI-compatible transport.
 */
@ApiStatus.Internal
fun buildOpenAiRequestSpec(
  context: RenderablePromptContext,
  endpointType: NesGenericOpenAiEndpointType,
  model: String? = null,
  maxTokens: Int? = null,
  temperature: Double? = null,
  topP: Double? = null,
  stopTokens: List<String>? = null,
): NesGenericOpenAiRequestSpec = NesGenericOpenAiRequestSpec(
  endpointType = endpointType,
  prompt = context.prompt,
  suffix = (context as? RenderableFimPromptContext)?.completionSuffix,
  model = model,
  maxTokens = maxTokens,
  stopTokens = stopTokens ?: context.stopTokens,
  temperature = temperature,
  topP = topP,
)

/**
 * Sends an OpenAI-compatible completion request to the specified base URL.
 */
@TestOnly
@ApiStatus.Internal
suspend fun sendOpenAiCompatibleRequestForTest(
  baseUrl: String,
  apiKey: String?,
  context: RenderablePromptContext,
  endpointType: NesGenericOpenAiEndpointType,
  reporter: NextEditProviderReporter,
): Flow<String>? {
  // A fresh transport is built on every call. send gets the caller's context and reporter, and the
  // builder lambda captures only endpointType.
  return NesGenericOpenAiTransport<RenderablePromptContext>(
    config = NesGenericOpenAiTransport.Config(
      baseUrl = baseUrl,
      apiKey = apiKey,
      requestSpecBuilder = { promptContext -> buildOpenAiRequestSpec(promptContext, endpointType) },
    )
  ).send(context, reporter)
}
