/*
 * Builds the Zeta 2.1 next-edit rewrite prompt and parses what the model streams back. createFrom
 * collects a file excerpt, recent edit history and retrieval-served context under fixed limits,
 * then keeps only code chunks. It packs history and chunks against a prompt token budget and
 * produces a Zeta21Context. That context renders its prompt lazily through Zeta21PromptTemplate,
 * and preprocess later reads the streamed answer against the same context's editable region. The
 * object also serves as OpenAI-compatible model config: display name, model name matchers, token
 * budget policy and stop tokens.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.schema.prompts.zeta

import com.intellij.ml.llm.nextEdits.agents.backend.context.NesCollectedContextItem
import com.intellij.ml.llm.nextEdits.agents.backend.context.NesContextCollectionProfile
import com.intellij.ml.llm.nextEdits.agents.backend.context.NesContextItem
import com.intellij.ml.llm.nextEdits.agents.backend.context.NesContextRequest
import com.intellij.ml.llm.nextEdits.agents.backend.context.NesObservedEvents
import com.intellij.ml.llm.nextEdits.agents.backend.context.file.ExcerptRangeSelectionStrategy
import com.intellij.ml.llm.nextEdits.agents.backend.context.semantic.NesRecentLocationsCollector
import com.intellij.ml.llm.nextEdits.agents.backend.schema.NesBaseRewritePromptSchema
import com.intellij.ml.llm.nextEdits.agents.backend.schema.NesRewritePromptContext
import com.intellij.ml.llm.nextEdits.agents.backend.schema.RenderablePromptContext
import com.intellij.ml.llm.nextEdits.agents.backend.schema.RenderablePromptSchema
import com.intellij.ml.llm.nextEdits.agents.backend.schema.SchemaAssemblyResult
import com.intellij.ml.llm.nextEdits.agents.backend.schema.contextPacking.PromptContextPacking
import com.intellij.ml.llm.nextEdits.agents.backend.schema.createFrom.NesSchemaContextProfile
import com.intellij.ml.llm.nextEdits.agents.backend.schema.createFrom.NesSchemaExcerptSpec
import com.intellij.ml.llm.nextEdits.agents.backend.schema.createFrom.NesSchemaFileSnapshot
import com.intellij.ml.llm.nextEdits.agents.backend.schema.createFrom.NesSemanticContextProfile
import com.intellij.ml.llm.nextEdits.agents.backend.schema.createFrom.NesTemporalContextProfile
import com.intellij.ml.llm.nextEdits.agents.backend.schema.createFrom.PackedSchemaBudget
import com.intellij.ml.llm.nextEdits.agents.backend.schema.createFrom.buildBudgetedSchemaAssemblyResult
import com.intellij.ml.llm.nextEdits.agents.backend.schema.createFrom.collectSchemaContextInputs
import com.intellij.ml.llm.nextEdits.agents.backend.schema.openai.NesOpenAiModelMatcher
import com.intellij.ml.llm.nextEdits.agents.backend.schema.openai.NesOpenAiSchemaConfig
import com.intellij.ml.llm.nextEdits.agents.backend.schema.openai.NesOpenAiTokenBudgetPolicy
import com.intellij.ml.llm.nextEdits.agents.backend.settings.NextEditOpenAiSettings
import com.intellij.ml.llm.nextEdits.backend.diagnostics.NextEditProviderReporter
import com.intellij.ml.llm.nextEdits.backend.diagnostics.NextEditSemanticCollectorKind
import com.intellij.ml.llm.nextEdits.backend.diagnostics.NextEditSemanticContextCollectionReport
import com.intellij.ml.llm.nextEdits.backend.provider.request.BackendNextEditRequest
import kotlinx.coroutines.flow.Flow
import org.jetbrains.annotations.ApiStatus

/**
 * A single stateless object serves as the rewrite schema, the renderable schema and the OpenAI
 * config, so every request shares these values.
 */
@ApiStatus.Internal
object NesPromptSchemaZeta21 : NesBaseRewritePromptSchema<NesPromptSchemaZeta21.Zeta21Context>(), RenderablePromptSchema<Flow<String>, NesPromptSchemaZeta21.Zeta21Context>, NesOpenAiSchemaConfig {
  override val type: String get() = "zed.zeta2.1"
  /**
   * Zeta21Context.stopTokens returns this same list, so the schema and each rendered context
   * always stop on the same marker.
   */
  override val stopTokens: List<String> get() = listOf("<[end\u2581of\u2581sentence]>")
  override val openAiDisplayName: String = "Zeta 2.1"
  /**
   * resolvePromptTokenBudget uses this policy only when settings give no prompt token value. The
   * second argument reuses MAX_FILE_TOKENS, which is also the context excerpt limit in createFrom.
   */
  override val openAiTokenBudgetPolicy = NesOpenAiTokenBudgetPolicy(
    4096,
    MAX_FILE_TOKENS,
    512,
  )
  /**
   * Both patterns ignore case and need "zeta", an optional separator, "2", then ".1" or a
   * separator plus "1". The first must match the whole name, so "zeta-2-1" and "zeta2.1-instruct"
   * match but "zeta21" does not. The second also accepts a prefix ending in "/" or "_", as in
   * "org/zeta-2.1".
   */
  override val openAiModelMatchers = listOf(
    NesOpenAiModelMatcher(
      familyId = "zeta2.1",
      displayName = "Zeta 2.1",
      patterns = listOf(
        Regex("^zeta[-_. ]?2(?:\\.1|[-_. ]1)(?:[-_\\w.]*)?$", RegexOption.IGNORE_CASE),
        Regex("(?:^|.*[/_])zeta[-_. ]?2(?:\\.1|[-_. ]1)(?:[-_\\w.]*)?$", RegexOption.IGNORE_CASE),
      ),
    ),
  )
  /**
   * Caps coarse history at MAX_HISTORY_ITEMS and asks the retrieval collector for up to
   * MAX_CONTEXT_ITEMS items. createFrom passes this same profile, so the collection limits and the
   * packing limits stay equal.
   */
  internal val defaultContextProfile = NesSchemaContextProfile(
    temporal = NesTemporalContextProfile(coarseHistoryItems = MAX_HISTORY_ITEMS),
    semantic = NesSemanticContextProfile(
      collectionProfile = NesContextCollectionProfile.of(
        NesContextRequest.served(NextEditSemanticCollectorKind.RETRIEVAL.collectorId, MAX_CONTEXT_ITEMS),
      ),
    ),
  )

  /**
   * Every model name gets the one default profile; the argument is not consulted.
   */
  override fun resolveContextProfile(modelName: String): NesSchemaContextProfile = defaultContextProfile

  /**
   * Returns null, and builds nothing, whenever collectSchemaContextInputs returns null. Otherwise
   * it always returns a packed result.
   */
  override suspend fun createFrom(
    request: BackendNextEditRequest,
    reporter: NextEditProviderReporter,
  ): SchemaAssemblyResult<Zeta21Context>? {
    // The editable region is limited to MAX_EDITABLE_TOKENS and the surrounding excerpt to
    // MAX_FILE_TOKENS, while the current line is capped at MAX_CURRENT_LINE_CHARS characters. Each
    // call creates a fresh NesRecentLocationsCollector.
    val inputs = collectSchemaContextInputs(
      request = request,
      reporter = reporter,
      excerptSpec = NesSchemaExcerptSpec(
        editableRegionSelectionStrategy = ExcerptRangeSelectionStrategy.ByTokenLimit(MAX_EDITABLE_TOKENS),
        contextSelectionStrategy = ExcerptRangeSelectionStrategy.ByTokenLimit(MAX_FILE_TOKENS),
        currentLineLengthLimit = MAX_CURRENT_LINE_CHARS,
      ),
      contextProfile = defaultContextProfile,
      retrievalCollector = NesRecentLocationsCollector(),
    ) ?: return null
    // The filter must run before buildPackedPlan, since both the candidate estimate and
    // buildContext cast every surviving payload to CodeChunk and would throw on any other item
    // kind.
    return buildPackedPlan(
      inputs.fileSnapshot,
      inputs.temporal.coarseHistory,
      // only code chunks can be rendered into this prompt
      inputs.semantic.items.filter { it.payload is NesContextItem.CodeChunk },
      resolvePromptTokenBudget(),
      inputs.semanticContextCollectionReport,
    )
  }

  /**
   * The context passed here must be the one whose prompt was sent, since the output is read
   * against its editable region.
   */
  override suspend fun preprocess(stream: Flow<String>, context: Zeta21Context): String =
    Zeta21PromptTemplate.parseOutput(stream, context.editableRegion)

  /**
   * Precondition: every contextItems payload is a CodeChunk, because both the candidate estimate
   * and buildContext cast it unchecked. The mandatory-token estimate ignores the selection and
   * always measures the full snapshot excerpt. A history candidate's stableId combines the file
   * path with the diff's hashCode, so two edits to the same file with identical diffs get the same
   * id. buildContext copies the snapshot fields and keeps only the history and context items that
   * survived packing.
   */
  private fun buildPackedPlan(
    snapshot: NesSchemaFileSnapshot,
    history: List<NesObservedEvents.UserEdited>,
    contextItems: List<NesCollectedContextItem>,
    maxTokenCount: Int,
    semanticContextCollectionReport: NextEditSemanticContextCollectionReport? = null,
  ): SchemaAssemblyResult<Zeta21Context> = buildBudgetedSchemaAssemblyResult(
    snapshot = snapshot,
    maxTokenCount = maxTokenCount,
    history = history,
    contextItems = contextItems,
    budget = PackedSchemaBudget(
      estimateMandatoryTokens = { selection ->
          Zeta21PromptTemplate.estimateMandatoryTokens(
            filepath = snapshot.filepath,
            prefix = snapshot.prefix,
            editableRegionPrefix = snapshot.editableRegionPrefix,
            editableRegionSuffix = snapshot.editableRegionSuffix,
            suffix = snapshot.suffix
          )
        },
      historyCandidates = history.map { item ->
        PromptContextPacking.HistoryItemCandidate(
          stableId = "history-${item.filepath}:${item.unifiedDiff.hashCode()}",
          kind = PromptContextPacking.historyItemKind(item),
          estimatedTokens = Zeta21PromptTemplate.estimateHistoryItemTokens(item),
        )
      },
      contextCandidates = contextItems.map { item ->
        PromptContextPacking.ContextItemCandidate(
          stableId = item.stableId,
          kind = PromptContextPacking.contextItemKind(item.payload),
          estimatedTokens = Zeta21PromptTemplate.estimateContextItemTokens(item.payload as NesContextItem.CodeChunk),
          collectorId = item.collectorId,
        )
      },
      historySectionOverheadTokens = Zeta21PromptTemplate.estimateHistorySectionOverheadTokens(),
      maxHistoryItems = MAX_HISTORY_ITEMS,
      maxContextItems = MAX_CONTEXT_ITEMS,
    ),
    semanticContextCollectionReport = semanticContextCollectionReport,
    buildContext = { packedInputs ->
      Zeta21Context(
        filepath = snapshot.filepath,
        prefix = snapshot.prefix,
        editableRegionPrefix = snapshot.editableRegionPrefix,
        editableRegionSuffix = snapshot.editableRegionSuffix,
        suffix = snapshot.suffix,
        lineNumberStart = snapshot.editableRegionStartLineNumber,
        history = packedInputs.history,
        context = packedInputs.context.map { item -> item.payload as NesContextItem.CodeChunk },
      )
    },
  )

  /**
   * A prompt token value from settings wins; with none set, the policy resolved with no overrides
   * gives the budget.
   */
  private fun resolvePromptTokenBudget(): Int =
    NextEditOpenAiSettings.effectivePromptTokens
      ?: openAiTokenBudgetPolicy.resolve(null, null).promptTokens

  /**
   * If renderedPrompt is given, it becomes the prompt verbatim. Otherwise the prompt is built from
   * the other fields. lineNumberStart is kept for the rewrite context, but it is not passed to the
   * prompt template.
   */
  data class Zeta21Context(
    override val filepath: String,
    override val prefix: String,
    override val editableRegionPrefix: String,
    override val editableRegionSuffix: String,
    override val suffix: String,
    override val lineNumberStart: Int,
    val history: List<NesObservedEvents.UserEdited>,
    val context: List<NesContextItem.CodeChunk>,
    private val renderedPrompt: String? = null,
  ) : NesRewritePromptContext, RenderablePromptContext {
    /**
     * Rendered at most once per instance, on first read. A copy() gets its own lazy value, which
     * is rebuilt from the copied fields unless renderedPrompt is set.
     */
    override val prompt: String by lazy {
      renderedPrompt ?: Zeta21PromptTemplate.buildPrompt(
        filepath = filepath,
        prefix = prefix,
        editableRegionPrefix = editableRegionPrefix,
        editableRegionSuffix = editableRegionSuffix,
        suffix = suffix,
        history = history,
        context = context,
      )
    }

    /**
     * Delegates to the object so that a context never carries a separate stop list.
     */
    override val stopTokens: List<String> get() = NesPromptSchemaZeta21.stopTokens
  }

  /**
   * These are compile-time constants, so the initializers above can use them even though they are
   * declared later. MAX_CONTEXT_ITEMS and MAX_HISTORY_ITEMS bound both collection and packing.
   */
  const val MAX_CONTEXT_ITEMS: Int = 5
  const val MAX_HISTORY_ITEMS: Int = 6
  const val MAX_CURRENT_LINE_CHARS: Int = 240
  /**
   * Limits the editable region in createFrom's excerpt spec, which is tighter than the
   * MAX_FILE_TOKENS limit on the surrounding excerpt.
   */
  const val MAX_EDITABLE_TOKENS: Int = 350
  const val MAX_FILE_TOKENS: Int = 500
}
