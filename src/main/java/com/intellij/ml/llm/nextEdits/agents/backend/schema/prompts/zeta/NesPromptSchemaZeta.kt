/*
 * Turns a next-edit request into a prompt for the Zeta model and turns the model's streamed reply
 * back into text. createFrom collects a file snapshot, recent coarse edit history and a semantic
 * collection report. buildPackedPlan then fits as much history as the token budget allows and
 * builds a ZetaContext. The context renders its prompt from ZetaPromptTemplate the first time it
 * is read. After generation, preprocess parses the stream through the same template. The OpenAI
 * settings below give a display name, a token budget policy and the model names this schema
 * matches.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.schema.prompts.zeta

import com.intellij.ml.llm.nextEdits.agents.backend.context.NesObservedEvents.UserEdited
import com.intellij.ml.llm.nextEdits.agents.backend.context.file.ExcerptRangeSelectionStrategy
import com.intellij.ml.llm.nextEdits.agents.backend.schema.NesBaseRewritePromptSchema
import com.intellij.ml.llm.nextEdits.agents.backend.schema.NesRewritePromptContext
import com.intellij.ml.llm.nextEdits.agents.backend.schema.RenderablePromptContext
import com.intellij.ml.llm.nextEdits.agents.backend.schema.RenderablePromptSchema
import com.intellij.ml.llm.nextEdits.agents.backend.schema.SchemaAssemblyResult
import com.intellij.ml.llm.nextEdits.agents.backend.schema.contextPacking.PromptContextPacking
import com.intellij.ml.llm.nextEdits.agents.backend.schema.createFrom.buildBudgetedSchemaAssemblyResult
import com.intellij.ml.llm.nextEdits.agents.backend.schema.createFrom.NesSchemaContextProfile
import com.intellij.ml.llm.nextEdits.agents.backend.schema.createFrom.collectSchemaContextInputs
import com.intellij.ml.llm.nextEdits.agents.backend.schema.createFrom.NesSchemaExcerptSpec
import com.intellij.ml.llm.nextEdits.agents.backend.schema.createFrom.NesSchemaFileSnapshot
import com.intellij.ml.llm.nextEdits.agents.backend.schema.createFrom.NesSemanticContextProfile
import com.intellij.ml.llm.nextEdits.agents.backend.schema.createFrom.NesTemporalContextProfile
import com.intellij.ml.llm.nextEdits.agents.backend.schema.createFrom.PackedSchemaBudget
import com.intellij.ml.llm.nextEdits.agents.backend.schema.openai.NesOpenAiModelMatcher
import com.intellij.ml.llm.nextEdits.agents.backend.schema.openai.NesOpenAiSchemaConfig
import com.intellij.ml.llm.nextEdits.agents.backend.schema.openai.NesOpenAiTokenBudgetPolicy
import com.intellij.ml.llm.nextEdits.agents.backend.settings.NextEditOpenAiSettings
import com.intellij.ml.llm.nextEdits.backend.diagnostics.NextEditProviderReporter
import com.intellij.ml.llm.nextEdits.backend.diagnostics.NextEditSemanticContextCollectionReport
import com.intellij.ml.llm.nextEdits.backend.provider.request.BackendNextEditRequest
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.toList
import org.jetbrains.annotations.ApiStatus

/**
 * Prompt schema for the Zeta `Next Edit Suggestion (NES)` model.
 */
@ApiStatus.Internal
object NesPromptSchemaZeta : NesBaseRewritePromptSchema<NesPromptSchemaZeta.ZetaContext>(), RenderablePromptSchema<Flow<String>, NesPromptSchemaZeta.ZetaContext>, NesOpenAiSchemaConfig {
  /**
   * Caps history at two stages: the temporal context profile used during collection, and the
   * packing budget in buildPackedPlan.
   */
  const val MAX_HISTORY_ITEMS = 7
  /**
   * Passed to the excerpt spec as the character limit for the current line.
   */
  const val MAX_CURRENT_LINE_CHARS = 240

  /**
   * Token limit for the editable region excerpt selected in createFrom.
   */
  @Suppress("MemberVisibilityCanBePrivate")
  const val MAX_EDITABLE_TOKENS = 350

  /**
   * Also the second positional argument of the token budget policy below.
   */
  @Suppress("MemberVisibilityCanBePrivate")
  const val MAX_FILE_TOKENS = 500

  override val type: String get() = "zed.zeta"
  /**
   * Generation stops at the editable region's end marker. ZetaContext.stopTokens returns this same
   * list.
   */
  override val stopTokens: List<String> get() = listOf("<|editable_region_end|>")
  override val openAiDisplayName: String = "Zeta"
  /**
   * When no prompt token setting is present, the prompt budget falls back to resolve(null,
   * null).promptTokens from this policy.
   */
  override val openAiTokenBudgetPolicy: NesOpenAiTokenBudgetPolicy = NesOpenAiTokenBudgetPolicy(
    4096,
    MAX_FILE_TOKENS,
    512,
  )

  // Matches Zeta model names, but not Zeta 2 / 2.1
  override val openAiModelMatchers: List<NesOpenAiModelMatcher> = listOf(
    NesOpenAiModelMatcher(
      "zeta",
      "Zeta",
      listOf(
        Regex("^zeta(?![-_. ]?2(?:\\.1)?)(?:[-_\\w.]*)?$", RegexOption.IGNORE_CASE),
        Regex("(?:^|.*[/_])zeta(?![-_. ]?2(?:\\.1)?)(?:[-_\\w.]*)?$", RegexOption.IGNORE_CASE),
      )
    )
  )

  /**
   * Shared by every model name, because resolveContextProfile ignores its argument.
   */
  internal val defaultContextProfile: NesSchemaContextProfile = NesSchemaContextProfile(
    NesTemporalContextProfile(MAX_HISTORY_ITEMS),
    NesSemanticContextProfile(),
  )

  override fun resolveContextProfile(modelName: String): NesSchemaContextProfile = defaultContextProfile

  /**
   * Returns null whenever collectSchemaContextInputs returns null, and in that case no plan is
   * built.
   */
  override suspend fun createFrom(
    request: BackendNextEditRequest,
    reporter: NextEditProviderReporter
  ): SchemaAssemblyResult<ZetaContext>? {
    // The editable region is capped at MAX_EDITABLE_TOKENS. The wider excerpt is capped at the
    // effective prompt budget, which is the same value resolvePromptTokenBudget returns.
    val collected = collectSchemaContextInputs(
      request,
      reporter,
      NesSchemaExcerptSpec(
        // TODO: what about document.lineCount < fileContext.editableRegionLines.last ?
        ExcerptRangeSelectionStrategy.ByTokenLimit(MAX_EDITABLE_TOKENS),
        ExcerptRangeSelectionStrategy.ByTokenLimit(
          NextEditOpenAiSettings.effectivePromptTokens ?: openAiTokenBudgetPolicy.resolve(null, null).promptTokens
        ),
        MAX_CURRENT_LINE_CHARS,
      ),
      defaultContextProfile,
    ) ?: return null
    // Only the coarse history reaches packing, and packing may keep fewer items than it is given.
    return buildPackedPlan(
      snapshot = collected.fileSnapshot,
      history = collected.temporal.coarseHistory,
      maxTokenCount = resolvePromptTokenBudget(),
      semanticContextCollectionReport = collected.semanticContextCollectionReport,
    )
  }

  /**
   * The mandatory estimate covers the filepath and the four snapshot sections, which are always
   * included. Each history edit becomes a candidate with its own token estimate. An edit to a.kt
   * gets an id such as "history-a.kt:" followed by the diff's hash code, so identical diffs in one
   * file share an id.
   */
  private fun buildPackedPlan(
    snapshot: NesSchemaFileSnapshot,
    history: List<UserEdited>,
    maxTokenCount: Int,
    semanticContextCollectionReport: NextEditSemanticContextCollectionReport? = null,
  ): SchemaAssemblyResult<ZetaContext> {
    // The trailing lambda receives the packed inputs. Only the history comes from packing; every
    // other field is copied from the snapshot.
    return buildBudgetedSchemaAssemblyResult(
      snapshot = snapshot,
      maxTokenCount = maxTokenCount,
      history = history,
      budget = PackedSchemaBudget(
        estimateMandatoryTokens = {
          ZetaPromptTemplate.estimateMandatoryTokens(
            filepath = snapshot.filepath,
            prefix = snapshot.prefix,
            editableRegionPrefix = snapshot.editableRegionPrefix,
            editableRegionSuffix = snapshot.editableRegionSuffix,
            suffix = snapshot.suffix,
          )
        },
        historyCandidates = history.map { item ->
          PromptContextPacking.HistoryItemCandidate(
            stableId = "history-" + item.filepath + ":" + item.unifiedDiff.hashCode(),
            kind = PromptContextPacking.historyItemKind(item),
            estimatedTokens = ZetaPromptTemplate.estimateHistoryItemTokens(item),
          )
        },
        maxHistoryItems = MAX_HISTORY_ITEMS,
      ),
      semanticContextCollectionReport = semanticContextCollectionReport,
    ) { packedInputs ->
      ZetaContext(
        filepath = snapshot.filepath,
        prefix = snapshot.prefix,
        editableRegionPrefix = snapshot.editableRegionPrefix,
        editableRegionSuffix = snapshot.editableRegionSuffix,
        suffix = snapshot.suffix,
        lineNumberStart = snapshot.editableRegionStartLineNumber,
        history = packedInputs.history,
      )
    }
  }

  /**
   * Checks the settings value on every call, so a changed setting applies to the next request.
   */
  private fun resolvePromptTokenBudget(): Int {
    return NextEditOpenAiSettings.effectivePromptTokens
           ?: openAiTokenBudgetPolicy.resolve(null, null).promptTokens
  }

  /**
   * Holds one request's prompt inputs together with the history kept by packing. If renderedPrompt
   * is given, it replaces template rendering.
   */
  data class ZetaContext(
    override val filepath: String,
    override val prefix: String,
    override val editableRegionPrefix: String,
    override val editableRegionSuffix: String,
    override val suffix: String,
    override val lineNumberStart: Int,
    val history: List<UserEdited>,
    private val renderedPrompt: String? = null,
  ) : NesRewritePromptContext, RenderablePromptContext {
    /**
     * Computed once, on first access. Since every property is a val, the cached text stays
     * consistent with the fields.
     */
    override val prompt: String by lazy {
      renderedPrompt ?: ZetaPromptTemplate.buildPrompt(
        filepath = filepath,
        prefix = prefix,
        editableRegionPrefix = editableRegionPrefix,
        editableRegionSuffix = editableRegionSuffix,
        suffix = suffix,
        history = history,
      )
    }
    /**
     * Delegates to the schema, so the context and the schema always report the same stop tokens.
     */
    override val stopTokens: List<String> get() = NesPromptSchemaZeta.stopTokens
  }

  override suspend fun preprocess(stream: Flow<String>, context: ZetaContext): String {
    // toList suspends until the stream completes, and the parsed pieces are then joined with no
    // separator. An empty stream yields an empty string.
    return ZetaPromptTemplate.parseOutput(stream).toList().joinToString(separator = "")
  }
}
