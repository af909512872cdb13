/*
 * Turns a streamed model reply into a rewrite proposal for the context's editable region.
 * interpret runs the steps in a fixed order: join the chunks, report the raw text, postprocess it
 * against the context window, report the accepted size, and build a line-split rewrite. Subclasses
 * supply type and may override the three open steps, but interpret is final, so the reporting
 * order does not change.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.schema

import com.intellij.ml.llm.nextEdits.agents.backend.suggestion.NesRewritePostprocessingPipeline
import com.intellij.ml.llm.nextEdits.agents.backend.suggestion.NesRewriteWindow
import com.intellij.ml.llm.nextEdits.backend.diagnostics.BackendNextEditDiagnosticsLogger
import com.intellij.ml.llm.nextEdits.backend.diagnostics.NextEditProviderReporter
import com.intellij.ml.llm.nextEdits.backend.provider.suggestion.fromBeforeAfter
import com.intellij.ml.llm.nextEdits.common.diff.NextEditDiffMode
import com.intellij.ml.llm.nextEdits.common.provider.NextEditProposal
import com.intellij.ml.llm.nextEdits.common.provider.NextEditRewriteSuggestionOrigin
import com.intellij.ml.llm.nextEdits.common.provider.NextEditSuggestionPriority
import com.intellij.ml.llm.nextEdits.common.provider.SuggestionId
import com.intellij.ml.llm.nextEdits.common.provider.SuggestionKind
import com.intellij.openapi.diagnostic.logger
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.toList
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
abstract class NesBaseRewritePromptSchema<Context : NesRewritePromptContext> : PromptSchema<Flow<String>, Context> {
  private val LOG = BackendNextEditDiagnosticsLogger(logger<NesBaseRewritePromptSchema<*>>())

  abstract val type: String

  final override suspend fun interpret(
    modelOutput: Flow<String>,
    context: Context,
    reporter: NextEditProviderReporter
  ): NextEditProposal? {
    val rawModelOutput = preprocess(modelOutput, context)
    // The raw text is reported before any rejection, so empty and rejected replies are also
    // recorded.
    reporter.onClientResponse(rawModelOutput)

    // A blank reply is only logged here; it still goes through postprocessing, which decides
    // whether to reject it.
    if (rawModelOutput.isBlank()) {
      // simpleName is null for anonymous classes, so the JVM name is used instead.
      val schemaName = this::class.simpleName ?: this::class.java.name
      LOG.debug("NES model response is empty: schema=$schemaName stage=preprocess responseLength=${rawModelOutput.length}")
    }

    val processedModelPrediction = postprocess(rawModelOutput, context)
    if (processedModelPrediction == null) {
      val schemaName = this::class.simpleName ?: this::class.java.name
      LOG.debug("NES model response was rejected: schema=$schemaName stage=postprocess responseLength=${rawModelOutput.length}")
      return null
    }
    // The size is recorded only for accepted output, and it is the length after postprocessing.
    reporter.setProcessedResponseSize(processedModelPrediction.length)
    return buildProposal(processedModelPrediction, context)
  }

  /**
   * Suspends until the whole flow completes, then joins the chunks with no separator.
   */
  open suspend fun preprocess(stream: Flow<String>, context: Context): String = stream.toList().joinToString(separator = "")

  open suspend fun postprocess(raw: String, context: Context): String? {
    return NesRewritePostprocessingPipeline.postprocess(raw, NesRewriteWindow.of(context))
  }

  /**
   * The rewrite diffs the full editable region, prefix plus suffix, against the processed output,
   * starting at lineNumberStart; each call creates a new SuggestionId.
   */
  open fun buildProposal(processedOutput: String, context: Context): NextEditProposal? {
    return NextEditProposal.Rewrite.fromBeforeAfter(
      context.editableRegion,
      processedOutput,
      context.lineNumberStart,
      NextEditDiffMode.SPLIT_BY_NEW_LINE,
      null,
      context.filepath,
      NextEditSuggestionPriority.NORMAL,
      null,
      NextEditRewriteSuggestionOrigin("LLM"),
      SuggestionKind.AI,
      SuggestionId(),
    )
  }
}
