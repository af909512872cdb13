package com.intellij.ml.llm.nextEdits.backend.provider.agent

import com.intellij.ml.llm.nextEdits.backend.diagnostics.NextEditProviderReporter
import com.intellij.ml.llm.nextEdits.backend.provider.request.BackendNextEditRequest
import com.intellij.ml.llm.nextEdits.backend.provider.request.filter.NextEditProviderSkipReason
import com.intellij.ml.llm.nextEdits.common.provider.NextEditProposal
import org.jetbrains.annotations.ApiStatus

/** A next-edit backend bound to one provider. */
@ApiStatus.Internal
interface NextEditAgentClient {
  /** One of [NextEditAgentClientProviderIds]. */
  val providerId: String

  suspend fun supports(request: BackendNextEditRequest): NextEditAgentClientSupportResult

  /** Null when the provider has no suggestion for [request]. */
  suspend fun getProposal(request: BackendNextEditRequest, reporter: NextEditProviderReporter): NextEditProposal?
}

/** Ids the clients report, e.g. in usage statistics. */
@ApiStatus.Internal
object NextEditAgentClientProviderIds {
  /**
   * These strings reach usage statistics, so changing one changes the reported id.
   */
  const val MISTRAL: String = "mistral"
  const val DEEPSEEK: String = "deepseek"
  const val MERCURY: String = "mercury"
  const val OPENAI_COMPATIBLE: String = "openai-compatible"
}

/**
 * The answer of supports: either the client handles the request, or it names a skip reason.
 */
@ApiStatus.Internal
sealed interface NextEditAgentClientSupportResult {
  data object Supported : NextEditAgentClientSupportResult

  data class Unsupported(val reason: NextEditProviderSkipReason) : NextEditAgentClientSupportResult
}
