/*
 * Builds a SchemaAssemblyResult from a file snapshot, temporal history and collected context
 * items. buildBudgetedSchemaAssemblyResult uses PromptContextPacking to choose which optional
 * history and context items fit under a token limit. It then keeps only the chosen items from the
 * real lists and passes them to a caller-supplied builder for the prompt context. Finally it
 * delegates to buildSchemaAssemblyResult, which wraps the kept context items and calls
 * buildTrajectorySnapshot. Debug and trace output is produced only when an IntelliJ application
 * instance exists.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.schema.createFrom

import com.intellij.ml.llm.nextEdits.agents.backend.context.NesCollectedContextItem
import com.intellij.ml.llm.nextEdits.agents.backend.context.NesContextEvidenceSnapshot
import com.intellij.ml.llm.nextEdits.agents.backend.context.NesFileContext
import com.intellij.ml.llm.nextEdits.agents.backend.context.NesObservedEvents
import com.intellij.ml.llm.nextEdits.agents.backend.context.NesTemporalEvidenceSnapshot
import com.intellij.ml.llm.nextEdits.agents.backend.context.TrajectorySnapshot
import com.intellij.ml.llm.nextEdits.agents.backend.schema.PromptContext
import com.intellij.ml.llm.nextEdits.agents.backend.schema.SchemaAssemblyResult
import com.intellij.ml.llm.nextEdits.agents.backend.schema.contextPacking.NesContextPackingReport
import com.intellij.ml.llm.nextEdits.agents.backend.schema.contextPacking.PromptContextPacking
import com.intellij.ml.llm.nextEdits.backend.diagnostics.BackendNextEditDiagnosticsLogger
import com.intellij.ml.llm.nextEdits.backend.diagnostics.NextEditSemanticContextCollectionReport
import com.intellij.ml.llm.nextEdits.backend.diagnostics.NextEditSemanticExperimentArtifacts
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.fileLogger
import kotlinx.coroutines.Deferred
import org.jetbrains.annotations.ApiStatus

/**
 * The editable-region halves are merged into prefix and suffix, so the file context splits exactly
 * between editableRegionPrefix and editableRegionSuffix. The finer split is still carried through
 * toCapture(). packingReport stays null for callers that did no packing.
 */
@ApiStatus.Internal
fun buildTrajectorySnapshot(
  fileSnapshot: NesSchemaFileSnapshot,
  temporal: NesTemporalEvidenceSnapshot,
  context: NesContextEvidenceSnapshot,
  packingReport: NesContextPackingReport? = null,
): TrajectorySnapshot {
  return TrajectorySnapshot(
    fileContext = NesFileContext(
      filepath = fileSnapshot.filepath,
      prefix = fileSnapshot.prefix + fileSnapshot.editableRegionPrefix,
      suffix = fileSnapshot.editableRegionSuffix + fileSnapshot.suffix,
      capture = fileSnapshot.toCapture(),
    ),
    temporal = temporal,
    context = context,
    packingReport = packingReport,
  )
}

/**
 * The caller's context is passed through unchanged, and the item list is wrapped in a
 * NesContextEvidenceSnapshot. The semantic artifacts stay a Deferred and are stored without being
 * awaited here.
 */
@ApiStatus.Internal
fun <Context : PromptContext> buildSchemaAssemblyResult(
  context: Context,
  snapshot: NesSchemaFileSnapshot,
  temporal: NesTemporalEvidenceSnapshot,
  promptContext: List<NesCollectedContextItem>,
  packingReport: NesContextPackingReport? = null,
  semanticExperimentArtifacts: Deferred<NextEditSemanticExperimentArtifacts?>? = null,
  semanticContextCollectionReport: NextEditSemanticContextCollectionReport? = null,
): SchemaAssemblyResult<Context> {
  return SchemaAssemblyResult(
    context = context,
    trajectorySnapshot = buildTrajectorySnapshot(
      fileSnapshot = snapshot,
      temporal = temporal,
      context = NesContextEvidenceSnapshot(promptContext),
      packingReport = packingReport,
    ),
    semanticExperimentArtifacts = semanticExperimentArtifacts,
    semanticContextCollectionReport = semanticContextCollectionReport,
  )
}

@ApiStatus.Internal
fun <History : NesObservedEvents, Context : PromptContext> buildBudgetedSchemaAssemblyResult(
  snapshot: NesSchemaFileSnapshot,
  maxTokenCount: Int,
  history: List<History> = emptyList(),
  contextItems: List<NesCollectedContextItem> = emptyList(),
  budget: PackedSchemaBudget,
  semanticExperimentArtifacts: Deferred<NextEditSemanticExperimentArtifacts?>? = null,
  semanticContextCollectionReport: NextEditSemanticContextCollectionReport? = null,
  buildContext: (PackedSchemaInputs<History, NesCollectedContextItem>) -> Context,
): SchemaAssemblyResult<Context> {
  // Both sections are budgeted from the estimates in the budget argument, not from history or
  // contextItems themselves; selection indices refer to those candidate lists, so they must line
  // up with the source lists.
  val budgetModel = PromptContextPacking.PromptBudgetModel(
    estimateMandatoryTokens = budget.estimateMandatoryTokens,
    historySection = PromptContextPacking.SectionBudget(
      candidates = budget.historyCandidates,
      sectionOverheadTokens = budget.historySectionOverheadTokens,
      itemTokenCap = budget.historyItemTokenCap,
      maxItemsCount = budget.maxHistoryItems,
    ),
    contextSection = PromptContextPacking.SectionBudget(
      candidates = budget.contextCandidates,
      sectionOverheadTokens = budget.contextSectionOverheadTokens,
      itemTokenCap = budget.contextItemTokenCap,
      maxItemsCount = budget.maxContextItems,
    ),
  )
  // Selection uses only maxTokenCount and the estimates in budgetModel, so the real history and
  // context lists are not read at this step.
  val selectionEstimate = PromptContextPacking.selectOptionalPromptItems(
    maxTokenCount = maxTokenCount,
    budgetModel = budgetModel,
  )
  val selection = selectionEstimate.selection
  // The filter calls keep the source items whose positions match the selected sourceIndex values.
  // With 5 history items and selections at 0 and 2, two items remain.
  val packedInputs = PackedSchemaInputs(
    history = PromptContextPacking.filterHistoryItems(history, selection.historyItems),
    context = PromptContextPacking.filterContextItems(contextItems, selection.contextItems),
  )
  // The report is built from the same budgetModel and selectionEstimate, so it describes exactly
  // the selection applied above.
  val packingReport = PromptContextPacking.buildPackingReport(
    maxTokenCount = maxTokenCount,
    budgetModel = budgetModel,
    selectionEstimate = selectionEstimate,
  )
  // The message is a lambda, so the string is built only when an application exists.
  debugLog {
    "Packed schema assembly selected optional items: history=${packedInputs.history.size}/${history.size}, " +
    "context=${packedInputs.context.size}/${contextItems.size}, " +
    "estimatedTokens=${selectionEstimate.estimatedTokens}, maxTokenCount=$maxTokenCount"
  }
  // Candidates are shown as kind=estimatedTokens and selections as kind@sourceIndex, so each
  // choice can be matched to its estimate.
  traceLog {
    val historyCandidates = budget.historyCandidates.map { "${it.kind}=${it.estimatedTokens}" }
    val contextCandidates = budget.contextCandidates.map { "${it.kind}=${it.estimatedTokens}" }
    val selectedHistory = selection.historyItems.map { "${it.kind}@${it.sourceIndex}" }
    val selectedContext = selection.contextItems.map { "${it.kind}@${it.sourceIndex}" }
    "Packed schema assembly state: historyCandidates=$historyCandidates, contextCandidates=$contextCandidates, " +
    "selectedHistory=$selectedHistory, selectedContext=$selectedContext"
  }
  // Named arguments run in written order, so buildContext sees the packed inputs first. Temporal
  // evidence comes only from packed history, so dropped history items leave no trace in the
  // trajectory snapshot.
  return buildSchemaAssemblyResult(
    context = buildContext(packedInputs),
    snapshot = snapshot,
    temporal = NesTemporalEvidenceSnapshot.fromItems(packedInputs.history),
    promptContext = packedInputs.context,
    packingReport = packingReport,
    semanticExperimentArtifacts = semanticExperimentArtifacts,
    semanticContextCollectionReport = semanticContextCollectionReport,
  )
}

/**
 * If ApplicationManager has no application, as in bare unit runs, the message lambda is never
 * called and nothing is logged.
 */
private fun debugLog(message: () -> String) {
  if (ApplicationManager.getApplication() != null) {
    LOG.debug(message())
  }
}

private fun traceLog(message: () -> String) {
  if (ApplicationManager.getApplication() != null) {
    LOG.trace(message())
  }
}

/**
 * LOG wraps the logger derived from this file with BackendNextEditDiagnosticsLogger, and both
 * logging helpers share it.
 */
private val LOG = BackendNextEditDiagnosticsLogger(fileLogger())
