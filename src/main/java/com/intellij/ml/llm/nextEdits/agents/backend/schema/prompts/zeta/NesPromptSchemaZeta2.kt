/*
 * Builds the "zed.zeta-2" next-edit prompt and reads back the model's answer. createFrom collects
 * a file excerpt, recent edit history and retrieved code chunks. buildPackedPlan packs them into
 * the token budget and wraps the selected items in a Zeta2Context, whose prompt text is rendered
 * lazily by Zeta2PromptTemplate. preprocess drains the streamed model output through the same
 * template's parser and joins it into one string. The item limits below are applied twice: once
 * when context is collected and again when it is packed.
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
import kotlinx.coroutines.flow.toList

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
object NesPromptSchemaZeta2 : NesBaseRewritePromptSchema<NesPromptSchemaZeta2.Zeta2Context>(), RenderablePromptSchema<Flow<String>, NesPromptSchemaZeta2.Zeta2Context>, NesOpenAiSchemaConfig {

    /**
     * Caps retrieved code chunks: it is both the count requested from the retrieval collector in
     * defaultContextProfile and maxContextItems when packing.
     */
    const val MAX_CONTEXT_ITEMS = 5
    /**
     * Caps edit-history entries: it is both the coarse history count in defaultContextProfile and
     * maxHistoryItems when packing.
     */
    const val MAX_HISTORY_ITEMS = 7
    /**
     * Passed as currentLineLengthLimit in the excerpt spec built by createFrom.
     */
    const val MAX_CURRENT_LINE_CHARS = 240
    /**
     * Token limit for selecting the editable region around the caret, separate from the wider
     * context budget.
     */
    const val MAX_EDITABLE_TOKENS = 350
    /**
     * Passed as the second argument of openAiTokenBudgetPolicy.
     */
    const val MAX_FILE_TOKENS = 500

    override val type: String
        get() = "zed.zeta-2"

    /**
     * Generation stops once the model emits this marker, so the marker closes the rewritten region
     * in the output.
     */
    override val stopTokens: List<String>
        get() = listOf(">>>>>>> UPDATED")

    /**
     * Must stay declared above openAiModelMatchers, which reads it during object initialization;
     * moved below, the matcher would capture null.
     */
    override val openAiDisplayName: String = "Zeta 2"

    /**
     * Same budget as Zeta: a 4,096-token context, prompts capped at 500 tokens (raised to the
     * 1,024-token floor) and 512 output tokens by default.
     */
    override val openAiTokenBudgetPolicy: NesOpenAiTokenBudgetPolicy = NesOpenAiTokenBudgetPolicy(
        4_096,
        MAX_FILE_TOKENS,
        512,
    )

    // Matches "zeta2"-style model names (optionally path- or underscore-prefixed), but not "zeta-2.1" variants.
    override val openAiModelMatchers: List<NesOpenAiModelMatcher> = listOf(
        NesOpenAiModelMatcher(
            "zeta-2",
            openAiDisplayName,
            listOf(
                Regex("^zeta[-_. ]?2(?![-_. ]?1)(?:[-_\\w.]*)?$", RegexOption.IGNORE_CASE),
                Regex("(?:^|.*[/_])zeta[-_. ]?2(?![-_. ]?1)(?:[-_\\w.]*)?$", RegexOption.IGNORE_CASE),
            ),
        ),
    )

    /**
     * Holds the packed prompt inputs; lineNumberStart is the first line of the editable region in
     * the file. renderedPrompt is private but, as a constructor property of a data class, it still
     * takes part in equals, hashCode and copy.
     */
    data class Zeta2Context(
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
        // Rendered at most once, on first access, then cached for the life of this instance.
        override val prompt: String by lazy {
            // A non-null renderedPrompt replaces template rendering entirely, so the other fields
            // do not affect prompt in that case.
            renderedPrompt ?: Zeta2PromptTemplate.buildPrompt(
                filepath = filepath,
                prefix = prefix,
                editableRegionPrefix = editableRegionPrefix,
                editableRegionSuffix = editableRegionSuffix,
                suffix = suffix,
                history = history,
                context = context,
            )
        }

        // Delegates to the schema object so every context shares one stop list.
        override val stopTokens: List<String>
            get() = NesPromptSchemaZeta2.stopTokens
    }

    /**
     * Returns null when collectSchemaContextInputs yields null; otherwise it always returns a
     * packed result.
     */
    override suspend fun createFrom(
        request: BackendNextEditRequest,
        reporter: NextEditProviderReporter,
    ): SchemaAssemblyResult<Zeta2Context>? {
        // The editable region gets a fixed MAX_EDITABLE_TOKENS budget, while surrounding context
        // uses the same prompt budget that is later passed to packing.
        val excerptSpec = NesSchemaExcerptSpec(
            editableRegionSelectionStrategy = ExcerptRangeSelectionStrategy.ByTokenLimit(maxTokens = MAX_EDITABLE_TOKENS),
            contextSelectionStrategy = ExcerptRangeSelectionStrategy.ByTokenLimit(
                resolvePromptTokenBudget(),
            ),
            currentLineLengthLimit = MAX_CURRENT_LINE_CHARS,
        )
        // Retrieval uses NesRecentLocationsCollector together with defaultContextProfile, so the
        // request asks for at most MAX_CONTEXT_ITEMS chunks and MAX_HISTORY_ITEMS edits.
        val collectedInputs = collectSchemaContextInputs(
            request = request,
            reporter = reporter,
            excerptSpec = excerptSpec,
            contextProfile = defaultContextProfile,
            retrievalCollector = NesRecentLocationsCollector(),
        ) ?: return null

        // buildPackedPlan casts every context payload to CodeChunk, so this filter is what keeps
        // that cast from throwing.
        return buildPackedPlan(
            snapshot = collectedInputs.fileSnapshot,
            history = collectedInputs.temporal.coarseHistory,
            // Only code chunks can be rendered into the prompt.
            contextItems = collectedInputs.semantic.items.filter { it.payload is NesContextItem.CodeChunk },
            maxTokenCount = resolvePromptTokenBudget(),
            semanticContextCollectionReport = collectedInputs.semanticContextCollectionReport,
        )
    }

    /**
     * Suspends until the stream completes and then concatenates the parsed pieces, so no partial
     * text is returned while the model is still streaming.
     */
    override suspend fun preprocess(
        stream: Flow<String>,
        context: Zeta2Context,
    ): String = Zeta2PromptTemplate.parseOutput(stream).toList().joinToString("")

    /**
     * modelName is ignored; every model gets the same profile.
     */
    override fun resolveContextProfile(modelName: String): NesSchemaContextProfile {
        return defaultContextProfile
    }

    internal val defaultContextProfile = NesSchemaContextProfile(
        temporal = NesTemporalContextProfile(coarseHistoryItems = MAX_HISTORY_ITEMS),
        semantic = NesSemanticContextProfile(
            collectionProfile = NesContextCollectionProfile.of(NesContextRequest.served(NextEditSemanticCollectorKind.RETRIEVAL.collectorId, MAX_CONTEXT_ITEMS)),
        ),
    )

    /**
     * Precondition: each contextItems payload must be a CodeChunk, because the token estimate and
     * the final mapping both cast it.
     */
    private fun buildPackedPlan(
        snapshot: NesSchemaFileSnapshot,
        history: List<NesObservedEvents.UserEdited>,
        contextItems: List<NesCollectedContextItem>,
        maxTokenCount: Int,
        semanticContextCollectionReport: NextEditSemanticContextCollectionReport? = null,
    ): SchemaAssemblyResult<Zeta2Context> {
        // Mandatory cost comes only from the snapshot's file parts, since the lambda ignores its
        // argument. History and context are offered as candidates with per-item token estimates.
        // The trailing lambda receives the chosen subsets and turns them into a Zeta2Context.
        // History ids combine the path with the diff's hashCode. For example, "a.kt" with hash 42
        // gives "history-a.kt:42", so two identical diffs to one file share an id.
        return buildBudgetedSchemaAssemblyResult(
            snapshot = snapshot,
            maxTokenCount = maxTokenCount,
            history = history,
            contextItems = contextItems,
            budget = PackedSchemaBudget(
                estimateMandatoryTokens = { _ ->
                    Zeta2PromptTemplate.estimateMandatoryTokens(
                        filepath = snapshot.filepath,
                        prefix = snapshot.prefix,
                        editableRegionPrefix = snapshot.editableRegionPrefix,
                        editableRegionSuffix = snapshot.editableRegionSuffix,
                        suffix = snapshot.suffix,
                    )
                },
                historyCandidates = history.map { item ->
                    PromptContextPacking.HistoryItemCandidate(
                        stableId = "history-${item.filepath}:${item.unifiedDiff.hashCode()}",
                        kind = PromptContextPacking.historyItemKind(item),
                        estimatedTokens = Zeta2PromptTemplate.estimateHistoryItemTokens(item),
                    )
                },
                contextCandidates = contextItems.map { item ->
                    PromptContextPacking.ContextItemCandidate(
                        stableId = item.stableId,
                        kind = PromptContextPacking.contextItemKind(item.payload),
                        estimatedTokens = Zeta2PromptTemplate.estimateContextItemTokens(item.payload as NesContextItem.CodeChunk),
                        collectorId = item.collectorId,
                    )
                },
                historySectionOverheadTokens = Zeta2PromptTemplate.estimateHistorySectionOverheadTokens(),
                maxHistoryItems = MAX_HISTORY_ITEMS,
                maxContextItems = MAX_CONTEXT_ITEMS,
            ),
            semanticContextCollectionReport = semanticContextCollectionReport,
        ) { inputs ->
            Zeta2Context(
                filepath = snapshot.filepath,
                prefix = snapshot.prefix,
                editableRegionPrefix = snapshot.editableRegionPrefix,
                editableRegionSuffix = snapshot.editableRegionSuffix,
                suffix = snapshot.suffix,
                lineNumberStart = snapshot.editableRegionStartLineNumber,
                history = inputs.history,
                context = inputs.context.map { it.payload as NesContextItem.CodeChunk },
            )
        }
    }

    /**
     * The settings value wins when it is non-null. Otherwise the policy is resolved with both
     * arguments null, which gives its default prompt size. createFrom calls this twice, so both
     * calls must see the same setting for the excerpt and packing budgets to match.
     */
    private fun resolvePromptTokenBudget(): Int {
        return NextEditOpenAiSettings.effectivePromptTokens
            ?: openAiTokenBudgetPolicy.resolve(null, null).promptTokens
    }

}
