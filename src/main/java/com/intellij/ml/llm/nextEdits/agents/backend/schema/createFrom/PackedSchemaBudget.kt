/*
 * Groups a mandatory-token estimator for a packed selection with history and context candidate
 * lists, per-section overhead tokens, and per-item token and count caps.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.schema.createFrom

import com.intellij.ml.llm.nextEdits.agents.backend.schema.contextPacking.PromptContextPacking
import org.jetbrains.annotations.ApiStatus

/**
 * Every cap defaults to Int.MAX_VALUE, while overheads default to zero and the candidate lists to
 * empty, so only the estimator must be given.
 */
@ApiStatus.Internal
data class PackedSchemaBudget(
    val estimateMandatoryTokens: (PromptContextPacking.PackedPromptSelection) -> Int,
    val historyCandidates: List<PromptContextPacking.HistoryItemCandidate> = emptyList(),
    val contextCandidates: List<PromptContextPacking.ContextItemCandidate> = emptyList(),
    val historySectionOverheadTokens: Int = 0,
    val contextSectionOverheadTokens: Int = 0,
    val historyItemTokenCap: Int = Int.MAX_VALUE,
    val contextItemTokenCap: Int = Int.MAX_VALUE,
    val maxHistoryItems: Int = Int.MAX_VALUE,
    val maxContextItems: Int = Int.MAX_VALUE,
)
