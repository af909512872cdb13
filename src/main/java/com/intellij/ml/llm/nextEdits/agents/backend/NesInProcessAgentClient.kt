package com.intellij.ml.llm.nextEdits.agents.backend

import com.intellij.ml.llm.nextEdits.agents.backend.schema.PromptContext
import com.intellij.ml.llm.nextEdits.agents.backend.schema.PromptSchema
import com.intellij.ml.llm.nextEdits.agents.backend.transport.NesSuggestionTransport
import com.intellij.ml.llm.nextEdits.backend.diagnostics.NextEditProviderReporter
import com.intellij.ml.llm.nextEdits.backend.provider.agent.NextEditAgentClient
import com.intellij.ml.llm.nextEdits.backend.provider.agent.NextEditAgentClientSupportResult
import com.intellij.ml.llm.nextEdits.backend.provider.request.BackendNextEditRequest
import com.intellij.ml.llm.nextEdits.common.provider.NextEditProposal
import org.jetbrains.annotations.ApiStatus

/**
 * Runs one next-edit request inside the IDE: the prompt schema builds the context, the transport
 * sends it to the model, and the schema turns the model output into a proposal.
 *
 * Exceptions, cancellation included, propagate to the caller; the transports have already
 * reported request failures, so nothing is reported twice here.
 */
@ApiStatus.Internal
class NesInProcessAgentClient<ModelOutput : Any, Context : PromptContext>(
  private val promptSchema: PromptSchema<ModelOutput, Context>,
  private val modelClient: NesSuggestionTransport<ModelOutput, Context>,
  override val providerId: String,
) : NextEditAgentClient {
  /**
   * Support is decided by the prompt schema alone. The transport is not consulted.
   */
  override suspend fun supports(request: BackendNextEditRequest): NextEditAgentClientSupportResult =
    promptSchema.supports(request)

  /**
   * Null when the schema cannot build a context for the request, when the model gives no usable
   * response, or when its output yields no edit.
   */
  override suspend fun getProposal(request: BackendNextEditRequest, reporter: NextEditProviderReporter): NextEditProposal? {
    // No model call is made when the schema cannot build a context.
    val assembly = promptSchema.createFrom(request, reporter) ?: return null
    // Passed on before the model call, so the collection report reaches the reporter even when the
    // call returns nothing or throws.
    assembly.semanticContextCollectionReport?.let(reporter::setSemanticContextCollectionReport)
    // A null from the transport ends the request before any interpretation.
    val modelOutput = modelClient.send(assembly.context, reporter) ?: return null
    // Schemas with fallback regions send their extra requests through the same transport.
    return promptSchema.interpretWithFallback(modelOutput, assembly.context, reporter) { fallbackContext ->
      modelClient.send(fallbackContext, reporter)
    }
  }
}
