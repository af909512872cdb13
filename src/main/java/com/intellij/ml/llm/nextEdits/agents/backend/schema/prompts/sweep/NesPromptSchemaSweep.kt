/*
 * Builds the prompt for a Sweep-style next-edit model and turns its output into an edit proposal.
 * createFrom takes a read-locked snapshot of the document and gives up on oversized files. It then
 * gathers context through the shared collectors and rebuilds surrounding file text by undoing
 * recorded edits. buildPackedPlan fits history and context items into a token budget, renders the
 * prompt once and stores it in a SweepContext. On the response side, preprocess restores the
 * prefill and interpretCandidate checks the result. interpretWithFallback tries the primary output
 * first, then each alternative region through the caller-supplied sendFallback. calculateOriginal,
 * the undo of recorded edits, is shared by SweepContext.original, the file-context rebuild and the
 * budget estimate.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.schema.prompts.sweep

import com.intellij.diff.tools.util.text.LineOffsetsUtil
import com.intellij.ml.diagnostics.debug
import com.intellij.ml.llm.nextEdits.agents.backend.AgentsNextEditFeatureToggles
import com.intellij.ml.llm.nextEdits.agents.backend.context.NesCollectedContextItem
import com.intellij.ml.llm.nextEdits.agents.backend.context.NesContextItem
import com.intellij.ml.llm.nextEdits.agents.backend.context.NesContextPrivacyClass
import com.intellij.ml.llm.nextEdits.agents.backend.context.NesContextSourceKind
import com.intellij.ml.llm.nextEdits.agents.backend.context.NesObservedEvents
import com.intellij.ml.llm.nextEdits.agents.backend.context.NesTemporalEvidenceSnapshot
import com.intellij.ml.llm.nextEdits.agents.backend.context.file.ExcerptRangeSelectionStrategy
import com.intellij.ml.llm.nextEdits.agents.backend.schema.NesAlternativeRegion
import com.intellij.ml.llm.nextEdits.agents.backend.schema.NesAlternativeRegionCollector
import com.intellij.ml.llm.nextEdits.agents.backend.schema.NesBaseRewritePromptSchema
import com.intellij.ml.llm.nextEdits.agents.backend.schema.NesRewritePromptContext
import com.intellij.ml.llm.nextEdits.agents.backend.schema.PromptContext
import com.intellij.ml.llm.nextEdits.agents.backend.schema.RenderablePromptContext
import com.intellij.ml.llm.nextEdits.agents.backend.schema.RenderablePromptSchema
import com.intellij.ml.llm.nextEdits.agents.backend.schema.SchemaAssemblyResult
import com.intellij.ml.llm.nextEdits.agents.backend.schema.contextPacking.PromptContextPacking
import com.intellij.ml.llm.nextEdits.agents.backend.schema.createFrom.NesCollectedTemporalContext
import com.intellij.ml.llm.nextEdits.agents.backend.schema.createFrom.NesSchemaContextProfile
import com.intellij.ml.llm.nextEdits.agents.backend.schema.createFrom.NesSchemaExcerptSpec
import com.intellij.ml.llm.nextEdits.agents.backend.schema.createFrom.NesSchemaFileSnapshot
import com.intellij.ml.llm.nextEdits.agents.backend.schema.createFrom.buildSchemaAssemblyResult
import com.intellij.ml.llm.nextEdits.agents.backend.schema.createFrom.collectSchemaContextInputs
import com.intellij.ml.llm.nextEdits.agents.backend.schema.openai.NesOpenAiModelMatcher
import com.intellij.ml.llm.nextEdits.agents.backend.schema.openai.NesOpenAiRequestDefaults
import com.intellij.ml.llm.nextEdits.agents.backend.schema.openai.NesOpenAiSchemaConfig
import com.intellij.ml.llm.nextEdits.agents.backend.schema.openai.NesOpenAiTokenBudgetPolicy
import com.intellij.ml.llm.nextEdits.agents.backend.schema.prompts.PromptUtils
import com.intellij.ml.llm.nextEdits.agents.backend.settings.NextEditOpenAiSettings
import com.intellij.ml.llm.nextEdits.backend.diagnostics.BackendNextEditDiagnosticsLogger
import com.intellij.ml.llm.nextEdits.backend.diagnostics.NextEditProviderReporter
import com.intellij.ml.llm.nextEdits.backend.diagnostics.NextEditSemanticCollectorPurpose
import com.intellij.ml.llm.nextEdits.backend.diagnostics.NextEditSemanticContextCollectionReport
import com.intellij.ml.llm.nextEdits.backend.diagnostics.NextEditSemanticExperimentArtifacts
import com.intellij.ml.llm.nextEdits.backend.diff.TextDiffUtils
import com.intellij.ml.llm.nextEdits.backend.provider.request.BackendNextEditRequest
import com.intellij.ml.llm.nextEdits.common.provider.NextEditProposal
import com.intellij.openapi.application.readAction
import com.intellij.openapi.diagnostic.Logger
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.toList
import org.jetbrains.annotations.ApiStatus

/**
 * Singleton schema that is both a rewrite schema over SweepContext and a renderable schema whose
 * model output arrives as a Flow of string pieces; it also supplies the OpenAI-compatible
 * transport configuration.
 */
@ApiStatus.Internal
object NesPromptSchemaSweep : NesBaseRewritePromptSchema<NesPromptSchemaSweep.SweepContext>(), RenderablePromptSchema<Flow<String>, NesPromptSchemaSweep.SweepContext>, NesOpenAiSchemaConfig {
    override val type: String = "sweepai.next-edit"
    override val openAiDisplayName: String = "Sweep"
    /**
     * Context window and prompt limit are both 4096 tokens with 512 reserved for output, so the
     * default prompt budget is the remainder rather than the full 4096.
     */
    override val openAiTokenBudgetPolicy: NesOpenAiTokenBudgetPolicy = NesOpenAiTokenBudgetPolicy(
        defaultModelContextUpperBoundTokens = 4096,
        maxPromptTokens = 4096,
        defaultMaxOutputTokens = 512,
    )
    /**
     * Request defaults are taken from one fixed profile, not from the profile resolved per request
     * in createFrom.
     */
    override val openAiRequestDefaults: NesOpenAiRequestDefaults =
        SweepPromptProfiles.sweepV1General10x10.transportDefaults

    /**
     * Both patterns ignore case. The first requires the name to begin with sweep-next-edit. The
     * second also accepts any prefix ending in a slash or underscore, so
     * "models/sweep-next-edit-v2" matches. The optional v2 group and the trailing [-_\w.]* class
     * let suffixes such as "-1.5b" match as well.
     */
    override val openAiModelMatchers: List<NesOpenAiModelMatcher> = listOf(
        NesOpenAiModelMatcher(
            familyId = "sweep",
            displayName = "Sweep Next Edit",
            patterns = listOf(
                Regex(
                    """^sweep-next-edit(?:[-_. ]?v?2)?(?:[-_\w.]*)?$""",
                    RegexOption.IGNORE_CASE
                ),
                Regex(
                    """(?:^|.*[/_])sweep-next-edit(?:[-_. ]?v?2)?(?:[-_\w.]*)?$""",
                    RegexOption.IGNORE_CASE
                ),
            ),
        )
    )

    /**
     * Diagnostics wrapper used for the lazily built debug and trace messages emitted after
     * packing.
     */
    private val LOG = BackendNextEditDiagnosticsLogger(
        Logger.getInstance(NesPromptSchemaSweep::class.java)
    )

    /**
     * Passed to NesSchemaExcerptSpec as the per-line character limit when the excerpt around the
     * caret is cut.
     */
    const val MAX_CURRENT_LINE_CHARS: Int = 240

    /**
     * Files above either limit are rejected by createFrom and are never reverse-diffed in
     * reconstructFileContext; both checks use these same two constants.
     */
    private const val MAX_RECONSTRUCTABLE_FILE_CHARS = 10_000_000
    private const val MAX_RECONSTRUCTABLE_FILE_LINES = 50_000

    /**
     * Carries everything needed to render the prompt and to interpret the reply. The editable
     * region is split at the caret into editableRegionPrefix and editableRegionSuffix, and
     * lineNumberStart is the 0-based line where that region begins. renderedPrompt is set only by
     * buildPackedPlan.
     */
    class SweepContext(
        override val filepath: String,
        override val editableRegionPrefix: String,
        override val editableRegionSuffix: String,
        override val lineNumberStart: Int,
        val profile: SweepPromptProfile,
        val history: List<NesObservedEvents.UserEdited>,
        val highResolutionHistory: List<NesObservedEvents.UserEdited>,
        val userActions: List<NesObservedEvents.UserAction>,
        val context: List<NesContextItem.CodeChunk>,
        val diagnostics: List<NesContextItem.DiagnosticResult> = emptyList(),
        val fileChunks: List<NesContextItem.RecentFileChunk> = emptyList(),
        val alternativeRegions: List<NesAlternativeRegion> = emptyList(),
        val fileContext: String = "",
        private val renderedPrompt: String? = null,
    ) : PromptContext, RenderablePromptContext, NesRewritePromptContext {
        /**
         * The inherited prefix and suffix stay empty; the region text travels in
         * editableRegionPrefix and editableRegionSuffix instead.
         */
        override val prefix: String = ""
        override val suffix: String = ""

        /**
         * A prompt rendered during packing is reused unchanged. Contexts built by
         * withAlternativeRegion have no rendered prompt, so theirs is produced by the template
         * from their own fields on first access.
         */
        override val prompt: String by lazy {
            renderedPrompt ?: SweepPromptTemplate.buildPrompt(this)
        }

        /**
         * Undoes this file's recorded edits on the editable region; when nothing changes,
         * calculateOriginal yields null and the current region itself is used.
         */
        val original by lazy {
            val currentEditableRegion = editableRegion
            calculateOriginal(
                region = currentEditableRegion,
                history = history,
                filepath = filepath,
                lineNumberStart = lineNumberStart,
            ) ?: currentEditableRegion
        }

        /**
         * Computed the same way as the private computePrefill. The cursor offset within the region
         * is the prefix length because the region is split exactly at the caret, so a prefix "fun
         * a" gives offset 5.
         */
        val prefill: String by lazy {
            when (profile.prefillPolicy) {
                SweepPrefillPolicy.NONE -> ""
                SweepPrefillPolicy.TOKEN_BOUNDARY -> SweepPromptTemplate.computePrefill(
                    currentEditableRegion = editableRegion,
                    relativeCursor = editableRegionPrefix.length,
                )
            }
        }

        /**
         * A getter rather than a stored copy, so the object's list declared further down is read
         * at access time.
         */
        override val stopTokens: List<String>
            get() = NesPromptSchemaSweep.stopTokens

        /**
         * Reuses history, context and profile but replaces the region text and location. It clears
         * alternativeRegions so a fallback context cannot spawn further fallbacks, and it leaves
         * renderedPrompt unset so the prompt is re-rendered for the new region.
         */
        internal fun withAlternativeRegion(region: NesAlternativeRegion): SweepContext {
            // Keeps substring in range: a caret offset of 50 on 30-character content becomes 30,
            // giving the whole content as prefix and an empty suffix; a negative offset becomes 0.
            val safeCaretOffset = region.caretOffset.coerceIn(0, region.content.length)
            return SweepContext(
                filepath = region.filepath,
                editableRegionPrefix = region.content.substring(0, safeCaretOffset),
                editableRegionSuffix = region.content.substring(safeCaretOffset),
                lineNumberStart = region.lineNumberStart,
                profile = profile,
                history = history,
                highResolutionHistory = highResolutionHistory,
                userActions = userActions,
                context = context,
                diagnostics = diagnostics,
                fileChunks = fileChunks,
                alternativeRegions = emptyList(),
                fileContext = fileContext,
            )
        }
    }

    /**
     * Generation stops at a file separator or an end-of-sequence marker; SweepContext exposes this
     * same list.
     */
    override val stopTokens: List<String> = listOf("<|file_sep|>", "</s>")

    /**
     * Only the context profile of the profile matched by model name is needed here.
     */
    override fun resolveContextProfile(modelName: String): NesSchemaContextProfile =
        SweepPromptProfiles.resolveSweepModel(modelName).contextProfile

    override suspend fun createFrom(
        request: BackendNextEditRequest,
        reporter: NextEditProviderReporter,
    ): SchemaAssemblyResult<SweepContext>? {
        // Document text, line count and caret line are read together under one read action so they
        // describe the same document state. The caret is clamped first because getLineNumber
        // requires an offset inside the text.
        val currentFileState = readAction {
            val doc = request.editor.document
            val safeCaretOffset = request.caretOffset.coerceIn(0, doc.textLength)
            val currentContents = doc.text
            CurrentFileState(
                contents = currentContents,
                lineCount = doc.lineCount,
                cursorLine = doc.getLineNumber(safeCaretOffset),
            )
        }

        // Oversized files yield no prompt at all, before any context collection starts.
        if (currentFileState.isTooLarge()) {
            return null
        }

        return coroutineScope {
            // The profile decides both window sizes and the prefill policy used later in packing.
            val profile = SweepPromptProfiles.resolveSweep(request)
            // First window bounds the editable region, second bounds the file context, both in
            // lines relative to the caret line.
            val spec = NesSchemaExcerptSpec(
                ExcerptRangeSelectionStrategy.ByRelativeLineWindow(
                    profile.windowPolicy.editableLinesBefore,
                    profile.windowPolicy.editableLinesAfter,
                ),
                ExcerptRangeSelectionStrategy.ByRelativeLineWindow(
                    profile.windowPolicy.fileContextLinesBefore,
                    profile.windowPolicy.fileContextLinesAfter,
                ),
                MAX_CURRENT_LINE_CHARS,
            )
            val contextProfile = profile.contextProfile
            // If the shared collectors produce nothing, the whole assembly returns null.
            val collected = collectSchemaContextInputs(request, reporter, spec, contextProfile) ?: return@coroutineScope null
            val snapshot = collected.fileSnapshot
            val temporal = collected.temporal
            // Collected semantic evidence is reshaped for Sweep under the same profile before
            // packing.
            val semantic = buildSweepSemanticContext(collected.semantic, profile)
            // Alternative regions are gathered only when the feature toggle is on; they use the
            // snapshot taken above with the caret clamped to its length, together with the coarse
            // history and the diagnostics.
            val alternativeRegions =
                if (AgentsNextEditFeatureToggles.Context.additionalFragmentsEnabled) {
                    NesAlternativeRegionCollector.collect(
                        filepath = snapshot.filepath,
                        fileContents = currentFileState.contents,
                        caretOffset = request.caretOffset.coerceIn(0, currentFileState.contents.length),
                        history = temporal.coarseHistory,
                        diagnostics = semantic.diagnostics,
                    )
                } else {
                    emptyList()
                }
            // The file-context window is rebuilt from the text before the recorded edits, but
            // centred on the caret line as it is in the current text.
            val fileContext = reconstructFileContext(
                currentFileContents = currentFileState.contents,
                currentFileLineCount = currentFileState.lineCount,
                currentCursorLine = currentFileState.cursorLine,
                history = temporal.coarseHistory,
                filepath = snapshot.filepath,
                linesBefore = profile.windowPolicy.fileContextLinesBefore,
                linesAfter = profile.windowPolicy.fileContextLinesAfter,
            )

            // The packed plan becomes the value of coroutineScope and so the result of createFrom.
            buildPackedPlan(
                snapshot = snapshot,
                profile = profile,
                temporal = temporal,
                semantic = semantic,
                fileContext = fileContext,
                alternativeRegions = alternativeRegions,
                maxTokenCount = resolvePromptTokenBudget(),
                semanticExperimentArtifacts = collected.semanticExperimentArtifacts,
                semanticContextCollectionReport = collected.semanticContextCollectionReport,
            )
        }
    }

    /**
     * Joins the parsed model output and makes sure it starts with the prefill.
     */
    override suspend fun preprocess(stream: Flow<String>, context: SweepContext): String {
        // Parsed pieces are collected completely and concatenated before the prefill check.
        val output = SweepPromptTemplate.parseOutput(stream).toList().joinToString("")
        // The prefill is not generated by the model, so it is restored: with prefill "val x" and
        // output " = 1", the result is "val x = 1". Output that already begins with the prefill,
        // or an empty prefill, is returned unchanged.
        return if (output.startsWith(context.prefill)) output
        else context.prefill + output
    }

    override suspend fun interpretWithFallback(
        modelOutput: Flow<String>,
        context: SweepContext,
        reporter: NextEditProviderReporter,
        sendFallback: suspend (SweepContext) -> Flow<String>?,
    ): NextEditProposal? {
        // The primary stream is collected once into a list and replayed with asFlow for
        // interpretation.
        val primaryOutput = modelOutput.toList()
        interpretCandidate(primaryOutput.asFlow(), context, reporter)?.let {
            return it
        }

        // Regions are tried in list order. A null from sendFallback skips that region, and the
        // first region that yields a proposal ends the search.
        context.alternativeRegions.forEach { region ->
            val alternativeContext = context.withAlternativeRegion(region)
            val alternativeOutput = sendFallback(alternativeContext) ?: return@forEach
            interpretCandidate(alternativeOutput, alternativeContext, reporter)?.let {
                return it
            }
        }

        // Reached when neither the primary output nor any alternative region produced a usable
        // edit.
        return null
    }

    /**
     * Turns one model output into a proposal; null when the prediction is blank or leaves the editable region unchanged.
     */
    private suspend fun interpretCandidate(
        modelOutput: Flow<String>,
        context: SweepContext,
        reporter: NextEditProviderReporter,
    ): NextEditProposal? {
        // The raw text, prefill included, goes to the reporter before postprocessing.
        val rawModelOutput = preprocess(modelOutput, context)
        reporter.onClientResponse(rawModelOutput)
        // A null from postprocess means no proposal for this candidate.
        val processedModelPrediction = postprocess(rawModelOutput, context) ?: return null
        // A prediction identical to the current editable region would be a no-op edit, so it is
        // rejected like a blank one.
        if (processedModelPrediction.isNotBlank() && processedModelPrediction != context.editableRegion) {
            reporter.setProcessedResponseSize(processedModelPrediction.length)
            return buildProposal(processedModelPrediction, context)
        }
        return null
    }

    /**
     * Reconstructs the original code by reverse-applying the history diffs of the file; null if nothing changed.
     */
    fun calculateOriginal(
        region: String,
        history: List<NesObservedEvents.UserEdited>,
        filepath: String,
        lineNumberStart: Int = 0,
    ): String? = history
        .foldRight(region) { curr, acc ->
            if (curr.filepath != filepath) return@foldRight acc

            // foldRight goes from the last history element to the first, undoing each edit on top
            // of the already-undone text. Edits to other files and edits with no reverse diff are
            // skipped.
            val diff = PromptUtils.reverseDiff(
                item = curr,
                changedCode = acc,
                lineNumberStart = lineNumberStart
            ) ?: return@foldRight acc

            // A diff that does not merge is skipped and the fold continues with earlier edits. The
            // final takeIf turns an unchanged result, such as one from empty history, into null.
            TextDiffUtils.tryMerge(acc, diff) ?: acc
        }.takeIf { it != region }


    /**
     * Reconstruct the file from diffs, then extract context around cursor.
     */
    internal fun reconstructFileContext(
        currentFileContents: String,
        currentFileLineCount: Int,
        currentCursorLine: Int,
        history: List<NesObservedEvents.UserEdited>,
        filepath: String,
        linesBefore: Int,
        linesAfter: Int,
    ): String {
        // Above the size limits the current text is used as is, with no reverse-diffing.
        if (currentFileContents.length > MAX_RECONSTRUCTABLE_FILE_CHARS ||
            currentFileLineCount > MAX_RECONSTRUCTABLE_FILE_LINES
        ) {
            return extractFileContext(
                fileContents = currentFileContents,
                cursorLine = currentCursorLine,
                linesBefore = linesBefore,
                linesAfter = linesAfter,
            )
        }

        // Line offset 0 because the whole file, not a region, is being reverse-diffed.
        val initialFileContents = calculateOriginal(currentFileContents, history, filepath, 0)
            ?: currentFileContents

        // The current caret line may not exist in the rebuilt text if edits changed the line
        // count; extractFileContext clamps it.
        return extractFileContext(
            fileContents = initialFileContents,
            cursorLine = currentCursorLine,
            linesBefore = linesBefore,
            linesAfter = linesAfter,
        )
    }

    private fun extractFileContext(
        fileContents: String,
        cursorLine: Int,
        linesBefore: Int,
        linesAfter: Int,
    ): String {
        // Empty text returns early so the clamp below is not given an upper bound under zero.
        if (fileContents.isEmpty()) return fileContents
        val lineStartOffsets = LineOffsetsUtil.create(fileContents)
        // Out-of-range cursor lines are pulled to the first or last line.
        val clampedCursor = cursorLine.coerceIn(0, lineStartOffsets.lineCount - 1)
        val start = maxOf(0, clampedCursor - linesBefore)
        val endExclusive = minOf(lineStartOffsets.lineCount, clampedCursor + linesAfter + 1)
        val startOffset = lineStartOffsets.getLineStart(start)
        // Cutting at the start of the next line keeps the newline of the last included line; when
        // the window reaches the final line, the text runs to the end of the file.
        val endOffset = if (endExclusive < lineStartOffsets.lineCount) {
            lineStartOffsets.getLineStart(endExclusive)
        } else {
            fileContents.length
        }
        return fileContents.substring(startOffset, endOffset)
    }

    private data class CurrentFileState(
        val contents: String,
        val lineCount: Int,
        val cursorLine: Int,
    ) {
        /**
         * Uses the same thresholds as the guard in reconstructFileContext.
         */
        fun isTooLarge(): Boolean {
            return contents.length > MAX_RECONSTRUCTABLE_FILE_CHARS ||
                lineCount > MAX_RECONSTRUCTABLE_FILE_LINES
        }
    }

    /**
     * Budget-driven assembly. It builds candidates from coarse history, user actions, the file
     * context and semantic evidence, and lets PromptContextPacking select a subset under
     * maxTokenCount. It then rebuilds every prompt part from that selection, so the rendered
     * prompt, the stored context and the temporal snapshot hold the same items.
     */
    internal fun buildPackedPlan(
        snapshot: NesSchemaFileSnapshot,
        profile: SweepPromptProfile,
        temporal: NesCollectedTemporalContext,
        semantic: SweepCollectedSemanticContext,
        fileContext: String,
        alternativeRegions: List<NesAlternativeRegion>,
        maxTokenCount: Int,
        semanticExperimentArtifacts: Deferred<NextEditSemanticExperimentArtifacts?>? = null,
        semanticContextCollectionReport: NextEditSemanticContextCollectionReport? = null,
    ): SchemaAssemblyResult<SweepContext> {
        // Converts the 0-based region start into the 1-based line shown in the prompt.
        val startLine = snapshot.editableRegionStartLineNumber + 1
        val editableRegion = snapshot.editableRegionPrefix + snapshot.editableRegionSuffix
        // Only coarse edits and user actions compete for budget; high-resolution history is passed
        // through untouched further down.
        val packableHistoryItems = temporal.coarseHistory + temporal.userActions
        // The file context competes for the budget like any other context item; its rank is 0.
        val packableContextItems = listOf(
            NesCollectedContextItem(
                collectorId = "file_context",
                payload = NesContextItem.InitialFileChunk(
                    filepath = snapshot.filepath,
                    content = fileContext
                ),
                purpose = NextEditSemanticCollectorPurpose.SERVED,
                rank = 0,
                sourceKind = NesContextSourceKind.FILE_CONTEXT,
                privacyClass = NesContextPrivacyClass.PROJECT,
            )
        ) + semantic.fileChunkEvidence + semantic.diagnosticEvidence + semantic.retrievalContextEvidence
        // Ids come from historyItemId, so identical diffs in one file produce the same id.
        val historyCandidates = packableHistoryItems.map { item ->
            PromptContextPacking.HistoryItemCandidate(
                stableId = "history-${historyItemId(item)}",
                kind = PromptContextPacking.historyItemKind(item),
                estimatedTokens = estimateSweepHistoryItemTokens(item),
            )
        }
        // InitialFileChunk and RecentFileChunk are matched before the general CodeChunk branch, so
        // each gets its own estimator.
        val contextCandidates = packableContextItems.map { item ->
            PromptContextPacking.ContextItemCandidate(
                stableId = item.stableId,
                kind = PromptContextPacking.contextItemKind(item.payload),
                estimatedTokens = when (val payload = item.payload) {
                    is NesContextItem.InitialFileChunk -> SweepPromptTemplate.estimateOptionalFileContextTokens(
                        snapshot.filepath,
                        payload.content
                    )
                    is NesContextItem.RecentFileChunk -> SweepPromptTemplate.estimateOptionalFileChunkTokens(payload)
                    is NesContextItem.DiagnosticResult -> SweepPromptTemplate.estimateOptionalDiagnosticTokens(payload)
                    is NesContextItem.CodeChunk -> SweepPromptTemplate.estimateContextItemTokens(payload)
                },
                collectorId = item.collectorId,
            )
        }
        // The mandatory estimate depends on the selection because the original region is undone
        // over only the selected coarse edits. Adding or dropping an edit changes that text and so
        // its size. Item-count caps equal the candidate counts, leaving tokens as the only limit.
        val budgetModel = PromptContextPacking.PromptBudgetModel(
            estimateMandatoryTokens = { selection ->
                val selectedHistory = PromptContextPacking.filterHistoryItems(packableHistoryItems, selection.historyItems)
                val selectedCoarseHistory = selectedHistory
                    .filterIsInstance<NesObservedEvents.UserEdited>()
                    .filter { it.resolution == NesObservedEvents.UserEditResolution.COARSE }
                val mandatoryOriginal = calculateOriginal(
                    region = editableRegion,
                    history = selectedCoarseHistory,
                    filepath = snapshot.filepath,
                    lineNumberStart = snapshot.editableRegionStartLineNumber,
                ) ?: editableRegion
                val mandatoryEndLine = snapshot.editableRegionStartLineNumber + PromptUtils.getCountLines(editableRegion)
                val mandatoryPrefill = computePrefill(
                    profile = profile,
                    editableRegion = editableRegion,
                    relativeCursor = snapshot.editableRegionPrefix.length,
                )
                SweepPromptTemplate.estimateMandatoryTokens(
                    filepath = snapshot.filepath,
                    currentEditableRegion = editableRegion,
                    original = mandatoryOriginal,
                    startLine = snapshot.editableRegionStartLineNumber + 1,
                    endLine = mandatoryEndLine,
                    prefill = mandatoryPrefill,
                )
            },
            historySection = PromptContextPacking.SectionBudget(
                candidates = historyCandidates,
                maxItemsCount = historyCandidates.size,
            ),
            contextSection = PromptContextPacking.SectionBudget(
                candidates = contextCandidates,
                maxItemsCount = packableContextItems.size,
            ),
        )
        // Chooses which optional history and context items fit under maxTokenCount alongside the
        // mandatory part.
        val selectionEstimate = PromptContextPacking.selectOptionalPromptItems(
            maxTokenCount = maxTokenCount,
            budgetModel = budgetModel,
        )
        val packingReport = PromptContextPacking.buildPackingReport(
            maxTokenCount = maxTokenCount,
            budgetModel = budgetModel,
            selectionEstimate = selectionEstimate,
        )
        // Everything below is rebuilt from this final selection rather than from the candidate
        // lists.
        val selection = selectionEstimate.selection
        val historyForPrompt = PromptContextPacking.filterHistoryItems(packableHistoryItems, selection.historyItems)
        val coarseHistoryForPrompt = historyForPrompt
            .filterIsInstance<NesObservedEvents.UserEdited>()
            .filter { it.resolution == NesObservedEvents.UserEditResolution.COARSE }
        // High-resolution history is not part of packing, so it is kept whole whatever the budget.
        val highResHistoryForPrompt = temporal.highResolutionHistory
        val userActionsForPrompt = historyForPrompt.filterIsInstance<NesObservedEvents.UserAction>()
        val contextForPrompt = PromptContextPacking.filterContextItems(packableContextItems, selection.contextItems)
        // Becomes an empty string when packing dropped the file-context item.
        val selectedFileContext = contextForPrompt
            .firstOrNull { it.collectorId == "file_context" }
            ?.payload
            ?.let { (it as NesContextItem.InitialFileChunk).content }
            .orEmpty()
        // Plain retrieval chunks only; file chunks and the file context are excluded here and
        // routed to their own prompt sections.
        val retrievalContextForPrompt = contextForPrompt.mapNotNull { it.payload as? NesContextItem.CodeChunk }
            .filter { it !is NesContextItem.RecentFileChunk && it !is NesContextItem.InitialFileChunk }
        val fileChunksForPrompt = contextForPrompt.mapNotNull { it.payload as? NesContextItem.RecentFileChunk }
        val diagnosticsForPrompt = contextForPrompt.mapNotNull { it.payload as? NesContextItem.DiagnosticResult }
        // With a 0-based start of 9 and a region that getCountLines counts as 5 lines, startLine
        // is 10 and endLine is 14, an inclusive 1-based range.
        val endLine = snapshot.editableRegionStartLineNumber + PromptUtils.getCountLines(editableRegion)
        // Same computation as inside the budget model, now over the final coarse selection, so the
        // prompt shows what was budgeted.
        val original = calculateOriginal(
            region = editableRegion,
            history = coarseHistoryForPrompt,
            filepath = snapshot.filepath,
            lineNumberStart = snapshot.editableRegionStartLineNumber,
        ) ?: editableRegion
        val prefill = computePrefill(
            profile = profile,
            editableRegion = editableRegion,
            relativeCursor = snapshot.editableRegionPrefix.length,
        )
        // Recomputed for the final selection; it is used only in the debug message.
        val mandatoryTokens = SweepPromptTemplate.estimateMandatoryTokens(
            filepath = snapshot.filepath,
            currentEditableRegion = editableRegion,
            original = original,
            startLine = startLine,
            endLine = endLine,
            prefill = prefill,
        )
        // The prompt is rendered once here and stored in the context, so SweepContext.prompt does
        // not rebuild it from the template.
        val renderedPrompt = SweepPromptTemplate.buildPrompt(
            filepath = snapshot.filepath,
            fileContext = selectedFileContext,
            fileChunks = fileChunksForPrompt,
            current = editableRegion,
            original = original,
            startLine = startLine,
            endLine = endLine,
            history = coarseHistoryForPrompt,
            userActions = userActionsForPrompt,
            retrievalContext = retrievalContextForPrompt,
            diagnostics = diagnosticsForPrompt,
            prefill = prefill,
        )
        // A token estimate of the actual rendered text, logged next to the selection estimate for
        // comparison.
        val renderedPromptEstimatedTokens = PromptContextPacking.estimateTokenCount(renderedPrompt)
        // Each selected count is paired with its candidate or collected total.
        LOG.debug {
            "Sweep prompt packed: preset=${profile.presetId}, maxTokenCount=$maxTokenCount, " +
                "selectionEstimatedTokens=${selectionEstimate.estimatedTokens}, mandatoryTokens=$mandatoryTokens, " +
                "renderedPromptEstimatedTokens=$renderedPromptEstimatedTokens, " +
                "history=${historyForPrompt.size}/${packableHistoryItems.size}, " +
                "highResolutionHistory=${highResHistoryForPrompt.size}, retrievalContext=${retrievalContextForPrompt.size}/${semantic.retrievalContext.size}, " +
                "fileChunks=${fileChunksForPrompt.size}/${semantic.fileChunks.size}, diagnostics=${diagnosticsForPrompt.size}/${semantic.diagnostics.size}, " +
                "editableChars=${editableRegion.length}, fileContextChars=${selectedFileContext.length}/${fileContext.length}, " +
                "prefillChars=${prefill.length}"
        }
        // Lists per-candidate token estimates and the source indices that were chosen.
        LOG.trace {
            "Sweep prompt packing state: preset=${profile.presetId}, " +
                "historyCandidateTokens=${historyCandidates.map { it.estimatedTokens }}, " +
                "selectedHistoryIndices=${selection.historyItems.map { it.sourceIndex }}, " +
                "contextCandidateTokens=${contextCandidates.map { it.estimatedTokens }}, " +
                "selectedContextIndices=${selection.contextItems.map { it.sourceIndex }}, " +
                "startLine=$startLine, endLine=$endLine"
        }
        // The temporal snapshot and promptContext hold only the selected items, matching the
        // rendered prompt.
        return buildSchemaAssemblyResult(
            context = SweepContext(
                filepath = snapshot.filepath,
                editableRegionPrefix = snapshot.editableRegionPrefix,
                editableRegionSuffix = snapshot.editableRegionSuffix,
                lineNumberStart = snapshot.editableRegionStartLineNumber,
                profile = profile,
                history = coarseHistoryForPrompt,
                highResolutionHistory = highResHistoryForPrompt,
                userActions = userActionsForPrompt,
                context = retrievalContextForPrompt,
                diagnostics = diagnosticsForPrompt,
                fileChunks = fileChunksForPrompt,
                alternativeRegions = alternativeRegions,
                fileContext = selectedFileContext,
                renderedPrompt = renderedPrompt,
            ),
            snapshot = snapshot,
            temporal = NesTemporalEvidenceSnapshot(
                coarseHistory = coarseHistoryForPrompt,
                highResolutionHistory = highResHistoryForPrompt,
                userActions = userActionsForPrompt,
            ),
            promptContext = contextForPrompt,
            packingReport = packingReport,
            semanticExperimentArtifacts = semanticExperimentArtifacts,
            semanticContextCollectionReport = semanticContextCollectionReport,
        )
    }

    /**
     * Same policy switch as SweepContext.prefill, used here before any context object exists.
     */
    private fun computePrefill(
        profile: SweepPromptProfile,
        editableRegion: String,
        relativeCursor: Int,
    ): String = when (profile.prefillPolicy) {
        SweepPrefillPolicy.NONE -> ""
        SweepPrefillPolicy.TOKEN_BOUNDARY -> SweepPromptTemplate.computePrefill(editableRegion, relativeCursor)
    }

    /**
     * A configured prompt token count takes precedence. Otherwise the policy default applies: 3584
     * tokens, what the 4096-token context leaves after 512 output tokens.
     */
    internal fun resolvePromptTokenBudget(): Int =
        NextEditOpenAiSettings.effectivePromptTokens
            ?: openAiTokenBudgetPolicy.resolve(null, null).promptTokens

    /**
     * Edits are keyed by file and diff hash. Actions are keyed by file, type, line and sequence.
     */
    private fun historyItemId(item: NesObservedEvents): String {
        return when (item) {
            is NesObservedEvents.UserEdited -> "${item.filepath}:${item.unifiedDiff.hashCode()}"
            is NesObservedEvents.UserAction -> "${item.filepath}:${item.actionType}:${item.lineNumber}:${item.sequence}"
        }
    }
}
