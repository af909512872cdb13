/*
 * Builds fill-in-the-middle (FIM) prompts for next-edit suggestions and turns the model's raw fill
 * back into an edited region. `supports` rejects mid-line request points unless the call is
 * direct. `createFrom` collects a file snapshot with a token-limited editable region and context,
 * then `buildPackedPlan` renders the prompt once through the `FimPromptBuilder`. `postprocess`
 * splices the model output between the editable-region prefix and suffix and runs the shared
 * rewrite pipeline. The schema and every `FimContext` it creates share the same stop tokens.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.schema.prompts.fim

import com.intellij.ml.llm.nextEdits.agents.backend.context.NesTemporalEvidenceSnapshot
import com.intellij.ml.llm.nextEdits.agents.backend.context.file.ExcerptRangeSelectionStrategy
import com.intellij.ml.llm.nextEdits.agents.backend.schema.NesBaseRewritePromptSchema
import com.intellij.ml.llm.nextEdits.agents.backend.schema.NesRewritePromptContext
import com.intellij.ml.llm.nextEdits.agents.backend.schema.RenderableFimPromptContext
import com.intellij.ml.llm.nextEdits.agents.backend.schema.RenderablePromptSchema
import com.intellij.ml.llm.nextEdits.agents.backend.schema.SchemaAssemblyResult
import com.intellij.ml.llm.nextEdits.agents.backend.schema.createFrom.NesSchemaExcerptSpec
import com.intellij.ml.llm.nextEdits.agents.backend.schema.createFrom.NesSchemaFileSnapshot
import com.intellij.ml.llm.nextEdits.agents.backend.schema.createFrom.buildSchemaAssemblyResult
import com.intellij.ml.llm.nextEdits.agents.backend.schema.createFrom.collectSchemaFileSnapshot
import com.intellij.ml.llm.nextEdits.agents.backend.settings.NextEditOpenAiSettings
import com.intellij.ml.llm.nextEdits.agents.backend.suggestion.NesRewritePostprocessingPipeline
import com.intellij.ml.llm.nextEdits.agents.backend.suggestion.NesRewriteWindow
import com.intellij.ml.llm.nextEdits.backend.diagnostics.NextEditProviderReporter
import com.intellij.ml.llm.nextEdits.backend.provider.agent.NextEditAgentClientSupportResult
import com.intellij.ml.llm.nextEdits.backend.provider.request.BackendNextEditRequest
import com.intellij.ml.llm.nextEdits.backend.provider.request.filter.NextEditProviderSkipReason
import com.intellij.ml.llm.nextEdits.backend.provider.request.getRequestPoint
import com.intellij.ml.llm.nextEdits.common.NextEditTriggerReason
import kotlinx.coroutines.flow.Flow

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
sealed class NesPromptSchemaFim(
  id: String,
  private val promptBuilder: FimPromptBuilder,
  final override val stopTokens: List<String> = buildList {
    /**
     * A blank line ends generation, followed by the builder's own marker tokens; this default
     * reads the `promptBuilder` parameter, so it is computed per instance.
     */
    add("\n\n")
    addAll(promptBuilder.markerStopTokens)
  },
) : NesBaseRewritePromptSchema<NesPromptSchemaFim.FimContext>(), RenderablePromptSchema<Flow<String>, NesPromptSchemaFim.FimContext> {
  override val type: String = id

  companion object {
    /**
     * Caps the current line's length in characters when the snapshot excerpt is selected.
     */
    const val MAX_CURRENT_LINE_CHARS: Int = 240
    const val MAX_EDITABLE_TOKENS: Int = 350
    const val MAX_FILE_TOKENS: Int = 2048
  }

  override suspend fun supports(request: BackendNextEditRequest): NextEditAgentClientSupportResult {
    // Direct calls are accepted even at a mid-line point, skipping the request-point check below.
    if (request.triggerReason == NextEditTriggerReason.DIRECT_CALL) {
      return NextEditAgentClientSupportResult.Supported
    }

    // FIM prompts cannot be built for a request point in the middle of a line
    val requestPoint = request.getRequestPoint()
    return if (requestPoint.isMidLine) {
      NextEditAgentClientSupportResult.Unsupported(NextEditProviderSkipReason.UNSUPPORTED_REQUEST_POINT)
    }
    else {
      NextEditAgentClientSupportResult.Supported
    }
  }

  override suspend fun createFrom(request: BackendNextEditRequest, reporter: NextEditProviderReporter): SchemaAssemblyResult<FimContext>? {
    // The editable region the model may rewrite is limited to 350 tokens.
    val editableRegion = ExcerptRangeSelectionStrategy.ByTokenLimit(MAX_EDITABLE_TOKENS)
    // The context budget is the configured `effectivePromptTokens` when set, otherwise the default
    // policy's prompt tokens resolved with no overrides. A null snapshot yields a null result, so
    // no prompt is built.
    val snapshot = collectSchemaFileSnapshot(
      request,
      reporter = reporter,
      excerptSpec = NesSchemaExcerptSpec(
        editableRegionSelectionStrategy = editableRegion,
        contextSelectionStrategy = ExcerptRangeSelectionStrategy.ByTokenLimit(NextEditOpenAiSettings.effectivePromptTokens ?: defaultTokenBudgetPolicy.resolve(null, null).promptTokens),
        currentLineLengthLimit = MAX_CURRENT_LINE_CHARS,
      ),
    ) ?: return null

    return buildPackedPlan(snapshot)
  }

  override suspend fun postprocess(raw: String, context: FimContext): String? {
    // The model fills the gap between the editable prefix and suffix, so concatenation rebuilds
    // the edited region; for example, "val a = " + "1" + "\n" gives "val a = 1\n".
    val docContent = context.editableRegionPrefix + raw + context.editableRegionSuffix
    // Empty surrounding context means the pipeline compares the result against the original
    // editable region only.
    val fakeRewriteWindow = NesRewriteWindow(
      contextBefore = "",
      editableRegion = context.editableRegion,
      contextAfter = ""
    )

    return NesRewritePostprocessingPipeline.postprocess(docContent, fakeRewriteWindow)
  }

  private fun buildPackedPlan(snapshot: NesSchemaFileSnapshot): SchemaAssemblyResult<FimContext> {
    // This context has no packed prompt yet, so it serves as the input from which `promptBuilder`
    // renders one.
    val base = FimContext(
      filepath = snapshot.filepath,
      prefix = snapshot.prefix,
      editableRegionPrefix = snapshot.editableRegionPrefix,
      editableRegionSuffix = snapshot.editableRegionSuffix,
      suffix = snapshot.suffix,
      lineNumberStart = snapshot.editableRegionStartLineNumber,
      promptBuilder = promptBuilder::invoke,
      stopTokens = stopTokens,
    )
    // The final context carries the prompt rendered from `base`, so its lazy `fimPrompt` never
    // calls the builder again. Temporal evidence and prompt context are passed empty.
    return buildSchemaAssemblyResult(
      context = FimContext(
        filepath = base.filepath,
        prefix = base.prefix,
        editableRegionPrefix = base.editableRegionPrefix,
        editableRegionSuffix = base.editableRegionSuffix,
        suffix = base.suffix,
        lineNumberStart = base.lineNumberStart,
        promptBuilder = promptBuilder::invoke,
        stopTokens = base.stopTokens,
        packedFimPrompt = promptBuilder(base),
      ),
      snapshot = snapshot,
      temporal = NesTemporalEvidenceSnapshot(),
      promptContext = emptyList(),
    )
  }

  // Holds the text split around the fill point. The builder returns the prompt and an optional
  // completion suffix as a pair.
  data class FimContext(
    override val filepath: String,
    override val prefix: String,
    override val editableRegionPrefix: String,
    override val editableRegionSuffix: String,
    override val suffix: String,
    override val lineNumberStart: Int,
    private val promptBuilder: (FimContext) -> Pair<String, String?>,
    override val stopTokens: List<String>,
    private val packedFimPrompt: Pair<String, String?>? = null,
  ) : NesRewritePromptContext, RenderableFimPromptContext {
    // A prompt packed in advance takes precedence over building it on demand
    val fimPrompt: Pair<String, String?> by lazy {
      // Evaluated once on first access; when `packedFimPrompt` is null, the prompt is built from
      // this context and then cached.
      packedFimPrompt ?: promptBuilder(this)
    }

    override val prompt: String
      get() { return fimPrompt.first }

    override val completionSuffix: String?
      get() { return fimPrompt.second }

    /**
     * Everything before the fill point: the file context followed by the editable region's prefix.
     */
    val prefixWithEditablePrefix: String
      get() { return prefix + editableRegionPrefix }

    /**
     * Everything after the fill point: the editable region's suffix followed by the trailing file
     * context.
     */
    val editableSuffixWithSuffix: String
      get() { return editableRegionSuffix + suffix }
  }
}
