/*
 * Greedily packs optional history and context items into a prompt token budget. Callers describe
 * each section's candidates, caps and overhead in a PromptBudgetModel and call
 * selectOptionalPromptItems, which scores every trial selection through estimateSelectionTokens.
 * The accepted refs then feed filterHistoryItems and filterContextItems to pick the real source
 * items, and buildPackingReport to list every selected and omitted candidate. History candidates
 * are tried before context candidates, so history gets first claim on the budget, and candidate
 * order decides priority within a section.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.schema.contextPacking

import com.intellij.ml.llm.nextEdits.agents.backend.context.NesContextItem
import com.intellij.ml.llm.nextEdits.agents.backend.context.NesObservedEvents
import org.jetbrains.annotations.ApiStatus

/**
 * Maps collected history/context items to request-level packing decisions.
 */
@ApiStatus.Internal
object PromptContextPacking {
  /**
   * Omission maps are keyed by index into the matching section's candidates list; a selected index
   * never has an entry.
   */
  data class SelectionEstimate(
    val selection: PackedPromptSelection,
    val estimatedTokens: Int,
    val historyOmissions: Map<Int, NesContextPackingOmissionReason> = emptyMap(),
    val contextOmissions: Map<Int, NesContextPackingOmissionReason> = emptyMap(),
  )

  /**
   * sectionOverheadTokens is charged once, and only when at least one item of the section is
   * selected. itemTokenCap rejects single oversized items, and maxItemsCount ends the section's
   * loop.
   */
  data class SectionBudget<Candidate>(
    val candidates: List<Candidate> = emptyList(),
    val sectionOverheadTokens: Int = 0,
    val itemTokenCap: Int = Int.MAX_VALUE,
    val maxItemsCount: Int = Int.MAX_VALUE,
  )

  /**
   * estimateMandatoryTokens is called with each trial selection, so the mandatory part may change
   * with what is selected.
   */
  data class PromptBudgetModel(
    val estimateMandatoryTokens: (PackedPromptSelection) -> Int,
    val historySection: SectionBudget<HistoryItemCandidate> = SectionBudget(),
    val contextSection: SectionBudget<ContextItemCandidate> = SectionBudget(),
  )

  data class PackedPromptSelection(
    val historyItems: List<HistoryItemRef> = emptyList(),
    val contextItems: List<ContextItemRef> = emptyList(),
  )

  /**
   * sourceIndex points both into the section's candidates list and into the caller's item list
   * given to filterHistoryItems, so the two lists must be in the same order.
   */
  data class HistoryItemRef(
    val sourceIndex: Int,
    val kind: HistoryItemKind,
  )

  enum class HistoryItemKind {
    UserEdits,
    UserAction,
  }

  data class HistoryItemCandidate(
    val stableId: String,
    val kind: HistoryItemKind,
    val estimatedTokens: Int,
  )

  data class ContextItemRef(
    val sourceIndex: Int,
    val kind: ContextItemKind,
  )

  enum class ContextItemKind {
    RecentFileChunk,
    RecentLocation,
    Definition,
    Usage,
    Clipboard,
    Lookup,
    Retrieval,
    Diagnostic,
  }

  data class ContextItemCandidate(
    val stableId: String,
    val kind: ContextItemKind,
    val estimatedTokens: Int,
    val collectorId: String? = null,
  )

  /**
   * Rounds characters divided by four up: a length of 10 gives 13 / 4 = 3, and an empty string
   * gives 0.
   */
  fun estimateTokenCount(text: String): Int {
    return (text.length + 3) / 4
  }

  // Reserve added on top of every selection estimate.
  const val GLOBAL_SAFETY_BUFFER_TOKENS: Int = 32

  fun historyItemKind(item: NesObservedEvents): HistoryItemKind {
    return when (item) {
      is NesObservedEvents.UserEdited -> HistoryItemKind.UserEdits
      is NesObservedEvents.UserAction -> HistoryItemKind.UserAction
    }
  }

  fun contextItemKind(item: NesContextItem): ContextItemKind {
    return when (item) {
      is NesContextItem.RecentFileChunk -> ContextItemKind.RecentFileChunk
      is NesContextItem.InitialFileChunk -> ContextItemKind.RecentFileChunk
      is NesContextItem.RecentLocationChunk -> ContextItemKind.RecentLocation
      is NesContextItem.DefinitionChunk -> ContextItemKind.Definition
      is NesContextItem.UsageChunk -> ContextItemKind.Usage
      is NesContextItem.ClipboardChunk -> ContextItemKind.Clipboard
      is NesContextItem.LookupChunk -> ContextItemKind.Lookup
      is NesContextItem.RetrievalChunk -> ContextItemKind.Retrieval
      is NesContextItem.DiagnosticResult -> ContextItemKind.Diagnostic
    }
  }

  /**
   * Walks each section in candidate order, keeping a candidate only if the full re-estimated total
   * still fits maxTokenCount; a rejected candidate does not stop later, smaller ones from being
   * tried.
   */
  fun selectOptionalPromptItems(
    maxTokenCount: Int,
    budgetModel: PromptBudgetModel,
  ): SelectionEstimate {
    var selection: PackedPromptSelection = PackedPromptSelection()
    var estimate: SelectionEstimate = estimateSelectionTokens(selection, budgetModel)
    val historyOmissions: MutableMap<Int, NesContextPackingOmissionReason> = mutableMapOf()
    val contextOmissions: MutableMap<Int, NesContextPackingOmissionReason> = mutableMapOf()
    // If even the empty selection is over budget, nothing is tried and every candidate in both
    // sections is marked TOTAL_BUDGET.
    if (estimate.estimatedTokens > maxTokenCount) {
      return estimate.copy(
        historyOmissions = budgetModel.historySection.candidates.indices.associateWith { NesContextPackingOmissionReason.TOTAL_BUDGET },
        contextOmissions = budgetModel.contextSection.candidates.indices.associateWith { NesContextPackingOmissionReason.TOTAL_BUDGET })
    }

    for ((sourceIndex, candidate) in budgetModel.historySection.candidates.withIndex()) {
      // Only the candidate that hits the cap gets SECTION_ITEM_CAP; the loop breaks, so later
      // candidates get no map entry and are reported with a null reason.
      if (selection.historyItems.size >= budgetModel.historySection.maxItemsCount) {
        historyOmissions[sourceIndex] = NesContextPackingOmissionReason.SECTION_ITEM_CAP
        break
      }
      // The per-item cap is checked before the budget, so an oversized item is never costed.
      if (candidate.estimatedTokens > budgetModel.historySection.itemTokenCap) {
        historyOmissions[sourceIndex] = NesContextPackingOmissionReason.ITEM_TOKEN_CAP
        continue
      }
      val candidateSelection: PackedPromptSelection = selection.copy(
        historyItems = selection.historyItems + HistoryItemRef(
          sourceIndex = sourceIndex,
          kind = candidate.kind,
        ),
      )
      val candidateEstimate: SelectionEstimate = estimateSelectionTokens(candidateSelection, budgetModel)
      // Example: limit 500, mandatory 300, overhead 20, buffer 32. A first item of 100 totals 452
      // and fits. A next item of 60 would make 512 and is omitted, while a following item of 40
      // makes 492 and is kept.
      if (candidateEstimate.estimatedTokens > maxTokenCount) {
        historyOmissions[sourceIndex] = NesContextPackingOmissionReason.TOTAL_BUDGET
        continue
      }
      selection = candidateSelection
      estimate = candidateEstimate
    }
    // Context runs after history, so it only gets the budget that history left.
    for ((sourceIndex, candidate) in budgetModel.contextSection.candidates.withIndex()) {
      if (selection.contextItems.size >= budgetModel.contextSection.maxItemsCount) {
        contextOmissions[sourceIndex] = NesContextPackingOmissionReason.SECTION_ITEM_CAP
        break
      }
      if (candidate.estimatedTokens > budgetModel.contextSection.itemTokenCap) {
        contextOmissions[sourceIndex] = NesContextPackingOmissionReason.ITEM_TOKEN_CAP
        continue
      }
      val candidateSelection: PackedPromptSelection = selection.copy(
        contextItems = selection.contextItems + ContextItemRef(
          sourceIndex = sourceIndex,
          kind = candidate.kind,
        ),
      )
      val candidateEstimate: SelectionEstimate = estimateSelectionTokens(candidateSelection, budgetModel)
      if (candidateEstimate.estimatedTokens > maxTokenCount) {
        contextOmissions[sourceIndex] = NesContextPackingOmissionReason.TOTAL_BUDGET
        continue
      }
      selection = candidateSelection
      estimate = candidateEstimate
    }
    // estimate is the last accepted one, so its token count matches the returned selection.
    return estimate.copy(historyOmissions = historyOmissions, contextOmissions = contextOmissions)
  }

  fun <T> filterHistoryItems(
    items: List<T>,
    acceptedRefs: List<HistoryItemRef>,
  ): List<T> {
    // Result order follows acceptedRefs, which is the candidate order. A sourceIndex beyond items
    // throws IndexOutOfBoundsException.
    return acceptedRefs.map { items[it.sourceIndex] }
  }

  fun <T> filterContextItems(
    items: List<T>,
    acceptedRefs: List<ContextItemRef>,
  ): List<T> {
    return acceptedRefs.map { items[it.sourceIndex] }
  }

  /**
   * Recomputes the whole total from scratch for each trial, summing every selected candidate's
   * tokens, so the result never drifts from the selection.
   */
  private fun estimateSelectionTokens(
    selection: PackedPromptSelection,
    budgetModel: PromptBudgetModel,
  ): SelectionEstimate {
    val mandatoryTokens: Int = budgetModel.estimateMandatoryTokens(selection)
    val historyTokens: Int = selection.historyItems.sumOf { budgetModel.historySection.candidates[it.sourceIndex].estimatedTokens }
    val contextTokens: Int = selection.contextItems.sumOf { budgetModel.contextSection.candidates[it.sourceIndex].estimatedTokens }
    // The first item selected in a section also pays that section's overhead, which can push it
    // over a budget its own tokens would fit.
    val historyOverhead: Int = if (selection.historyItems.isEmpty()) 0 else budgetModel.historySection.sectionOverheadTokens
    val contextOverhead: Int = if (selection.contextItems.isEmpty()) 0 else budgetModel.contextSection.sectionOverheadTokens
    return SelectionEstimate(
      selection = selection,
      estimatedTokens = mandatoryTokens + historyTokens + contextTokens + historyOverhead + contextOverhead + GLOBAL_SAFETY_BUFFER_TOKENS,
    )
  }

  fun buildPackingReport(
    maxTokenCount: Int,
    budgetModel: PromptBudgetModel,
    selectionEstimate: SelectionEstimate,
  ): NesContextPackingReport {
    // Selected refs copy their kind from the candidate, so ref.kind and candidate.kind name the
    // same kind here.
    val selectedHistory = selectionEstimate.selection.historyItems.map { ref ->
      val candidate = budgetModel.historySection.candidates[ref.sourceIndex]
      NesContextPackingDecision(candidate.stableId, NesContextPackingSection.HISTORY, ref.kind.name, candidate.estimatedTokens)
    }
    val selectedContext = selectionEstimate.selection.contextItems.map { ref ->
      val candidate = budgetModel.contextSection.candidates[ref.sourceIndex]
      NesContextPackingDecision(candidate.stableId, NesContextPackingSection.CONTEXT, ref.kind.name, candidate.estimatedTokens, candidate.collectorId)
    }
    val selectedHistoryIndexes = selectionEstimate.selection.historyItems.map { it.sourceIndex }.toHashSet()
    val selectedContextIndexes = selectionEstimate.selection.contextItems.map { it.sourceIndex }.toHashSet()
    // Every candidate not selected is listed as omitted, with the recorded reason or null when the
    // loop broke before reaching it.
    val omittedHistory = budgetModel.historySection.candidates.mapIndexedNotNull { index, candidate ->
      if (index in selectedHistoryIndexes) null
      else NesContextPackingDecision(candidate.stableId, NesContextPackingSection.HISTORY, candidate.kind.name, candidate.estimatedTokens, omissionReason = selectionEstimate.historyOmissions[index])
    }
    val omittedContext = budgetModel.contextSection.candidates.mapIndexedNotNull { index, candidate ->
      if (index in selectedContextIndexes) null
      else NesContextPackingDecision(candidate.stableId, NesContextPackingSection.CONTEXT, candidate.kind.name, candidate.estimatedTokens, candidate.collectorId, selectionEstimate.contextOmissions[index])
    }
    // Selected and omitted lists put history decisions before context decisions, each in candidate
    // order.
    return NesContextPackingReport(
      maxTokenCount = maxTokenCount,
      estimatedSelectedTokens = selectionEstimate.estimatedTokens,
      selectedItems = selectedHistory + selectedContext,
      omittedItems = omittedHistory + omittedContext,
    )
  }
}
