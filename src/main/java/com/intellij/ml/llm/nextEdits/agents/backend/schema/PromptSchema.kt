/*
 * Contract for a prompt schema. createFrom builds a context from a request, or returns null, and
 * interpret turns model output for that context into a proposal or null. By default supports
 * reports Supported, and interpretWithFallback ignores sendFallback and just calls interpret.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.schema

import com.intellij.ml.llm.nextEdits.backend.diagnostics.NextEditProviderReporter
import com.intellij.ml.llm.nextEdits.backend.provider.agent.NextEditAgentClientSupportResult
import com.intellij.ml.llm.nextEdits.backend.provider.request.BackendNextEditRequest
import com.intellij.ml.llm.nextEdits.common.provider.NextEditProposal
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
interface PromptSchema<ModelOutput : Any, Context : PromptContext> {
  suspend fun supports(request: BackendNextEditRequest): NextEditAgentClientSupportResult = NextEditAgentClientSupportResult.Supported

  suspend fun createFrom(request: BackendNextEditRequest, reporter: NextEditProviderReporter): SchemaAssemblyResult<Context>?

  suspend fun interpret(
    modelOutput: ModelOutput,
    context: Context,
    reporter: NextEditProviderReporter,
  ): NextEditProposal?

  suspend fun interpretWithFallback(
    modelOutput: ModelOutput,
    context: Context,
    reporter: NextEditProviderReporter,
    sendFallback: suspend (Context) -> ModelOutput?,
  ): NextEditProposal? = interpret(modelOutput, context, reporter)
}
