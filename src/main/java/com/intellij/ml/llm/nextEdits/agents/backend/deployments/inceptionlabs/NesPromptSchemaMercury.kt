/*
 * Builds Mercury rewrite prompts for next-edit suggestions and cleans up the model's replies.
 * createFrom collects an editable-region excerpt, recent edit history and retrieved code chunks
 * using the fixed limits below. It then hands them to NesMercuryPromptTemplate.buildPackedPlan,
 * which packs them within MAX_TOKENS. The resulting MercuryContext renders its prompt lazily, and
 * postprocess runs the raw output through the template's parser before the base schema's
 * postprocess.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.deployments.inceptionlabs

import com.intellij.ml.llm.nextEdits.agents.backend.context.NesContextCollectionProfile
import com.intellij.ml.llm.nextEdits.agents.backend.context.NesContextItem
import com.intellij.ml.llm.nextEdits.agents.backend.context.NesContextRequest
import com.intellij.ml.llm.nextEdits.agents.backend.context.NesObservedEvents
import com.intellij.ml.llm.nextEdits.agents.backend.context.file.ExcerptRangeSelectionStrategy
import com.intellij.ml.llm.nextEdits.agents.backend.context.semantic.NesRecentLocationsCollector
import com.intellij.ml.llm.nextEdits.agents.backend.schema.NesBaseRewritePromptSchema
import com.intellij.ml.llm.nextEdits.agents.backend.schema.NesRewritePromptContext
import com.intellij.ml.llm.nextEdits.agents.backend.schema.PromptContext
import com.intellij.ml.llm.nextEdits.agents.backend.schema.RenderablePromptContext
import com.intellij.ml.llm.nextEdits.agents.backend.schema.SchemaAssemblyResult
import com.intellij.ml.llm.nextEdits.agents.backend.schema.createFrom.NesSchemaContextProfile
import com.intellij.ml.llm.nextEdits.agents.backend.schema.createFrom.NesSchemaExcerptSpec
import com.intellij.ml.llm.nextEdits.agents.backend.schema.createFrom.NesSemanticContextProfile
import com.intellij.ml.llm.nextEdits.agents.backend.schema.createFrom.NesTemporalContextProfile
import com.intellij.ml.llm.nextEdits.agents.backend.schema.createFrom.collectSchemaContextInputs
import com.intellij.ml.llm.nextEdits.agents.backend.schema.prompts.mercury.NesMercuryPromptTemplate
import com.intellij.ml.llm.nextEdits.backend.diagnostics.NextEditProviderReporter
import com.intellij.ml.llm.nextEdits.backend.diagnostics.NextEditSemanticCollectorKind
import com.intellij.ml.llm.nextEdits.backend.provider.request.BackendNextEditRequest
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
object NesPromptSchemaMercury : NesBaseRewritePromptSchema<NesPromptSchemaMercury.MercuryContext>() {
  /**
   * Carries the excerpt split around the editable region, plus the starting line number, history
   * events and code chunks that the template renders into the prompt.
   */
  data class MercuryContext(
    override val filepath: String,
    override val prefix: String,
    override val suffix: String,
    override val editableRegionPrefix: String,
    override val editableRegionSuffix: String,
    override val lineNumberStart: Int,
    val history: List<NesObservedEvents.UserEdited>,
    val context: List<NesContextItem.CodeChunk>,
    private val renderedPrompt: String? = null,
  ) : PromptContext, RenderablePromptContext, NesRewritePromptContext {
    // A pre-rendered prompt takes precedence over building one from the template.
    override val prompt: String by lazy {
      // Computed once on first read, so the template runs at most once per instance; prompt is not
      // a constructor property, so it is left out of equals, hashCode and copy, while
      // renderedPrompt is included.
      renderedPrompt ?: NesMercuryPromptTemplate.buildPrompt(this)
    }
  }

  override val type: String = "inception.mercury"
  /**
   * The editable region is a relative line window of 5 lines before and 10 lines after.
   */
  const val EXCERPT_LINES_BEFORE = 5
  const val EXCERPT_LINES_AFTER = 10
  /**
   * One budget serves both the token-limited context excerpt and the final packing in
   * buildPackedPlan.
   */
  const val MAX_TOKENS = 8_000
  const val MAX_CURRENT_LINE_CHARS = 240
  const val MAX_CONTEXT_ITEMS = 5
  const val MAX_HISTORY_ITEMS = 5
  /**
   * Asks for at most 5 coarse history events and at most 5 items from the retrieval collector.
   */
  internal val defaultContextProfile = NesSchemaContextProfile(
    temporal = NesTemporalContextProfile(
      MAX_HISTORY_ITEMS,
    ),
    semantic = NesSemanticContextProfile(
      collectionProfile = NesContextCollectionProfile.of(
        NesContextRequest.served(NextEditSemanticCollectorKind.RETRIEVAL.collectorId, MAX_CONTEXT_ITEMS),
      ),
    ),
  )

  override suspend fun createFrom(
    request: BackendNextEditRequest,
    reporter: NextEditProviderReporter,
  ): SchemaAssemblyResult<MercuryContext>? {
    // A null result from context collection ends the request with no prompt.
    val collected = collectSchemaContextInputs(
      request = request,
      reporter = reporter,
      excerptSpec = NesSchemaExcerptSpec(
        editableRegionSelectionStrategy = ExcerptRangeSelectionStrategy.ByRelativeLineWindow(
          linesBefore = EXCERPT_LINES_BEFORE,
          linesAfter = EXCERPT_LINES_AFTER,
        ),
        contextSelectionStrategy = ExcerptRangeSelectionStrategy.ByTokenLimit(MAX_TOKENS),
        currentLineLengthLimit = MAX_CURRENT_LINE_CHARS,
      ),
      contextProfile = NesPromptSchemaMercury.defaultContextProfile,
      retrievalCollector = NesRecentLocationsCollector(),
    ) ?: return null
    // Only CodeChunk payloads are kept, matching MercuryContext.context; any other retrieved item
    // kinds are dropped before packing.
    return NesMercuryPromptTemplate.buildPackedPlan(
      fileSnapshot = collected.fileSnapshot,
      history = collected.temporal.coarseHistory,
      context = collected.semantic.items.filter { it.payload is NesContextItem.CodeChunk },
      maxTokenCount = MAX_TOKENS,
      semanticContextCollectionReport = collected.semanticContextCollectionReport,
    )
  }

  override suspend fun postprocess(
    raw: String,
    context: MercuryContext,
  ): String? {
    // The base postprocess sees only the parsed output, never the raw model text, and may still
    // return null.
    val normalized = NesMercuryPromptTemplate.parsePromptOutput(raw)
    return super.postprocess(normalized, context)
  }
}
