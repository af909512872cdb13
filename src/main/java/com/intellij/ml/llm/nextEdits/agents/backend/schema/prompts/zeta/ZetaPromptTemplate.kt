package com.intellij.ml.llm.nextEdits.agents.backend.schema.prompts.zeta

import com.intellij.ml.llm.nextEdits.agents.backend.context.NesObservedEvents
import com.intellij.ml.llm.nextEdits.agents.backend.schema.contextPacking.PromptContextPacking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.transformWhile
import org.jetbrains.annotations.ApiStatus

/**
 * Builds prompts in the following layout:
 *
 * ```
 * ### Instructions
 *
 * You are a code completion assistant and your task is to analyze user edits and
 * then rewrite an excerpt that the user provides, suggesting the appropriate edits
 * within the excerpt, taking into account the cursor location.
 *
 * ### User Edits:
 *
 * <zero or more `User edited "<filepath>":` blocks, each followed by a `diff`-fenced
 *  unified-diff block>
 *
 * ### User Excerpt:
 *
 * ```<excerpt filepath>
 * <prefix-before-editable-region><|editable_region_start|>
 * <text-before-cursor><|user_cursor_is_here|><text-after-cursor>
 * <|editable_region_end|>
 * <suffix-after-editable-region>
 * ```
 *
 * ### Response:
 *
 * ```<excerpt filepath>
 * <prefix-before-editable-region><|editable_region_start|>
 * ```
 *
 * The model is then expected to emit the replacement of the editable region's
 * contents followed by `<|editable_region_end|>`.
 */
@ApiStatus.Internal
object ZetaPromptTemplate {
    /** Marker placed in the excerpt at the cursor position. */
    const val CURSOR_MARKER: String = "<|user_cursor_is_here|>"

    /** Marker at the start of the editable region. */
    const val EDITABLE_REGION_START_MARKER: String = "<|editable_region_start|>"

    /** Marker at the end of the editable region; the model emits it to terminate its prediction. */
    const val EDITABLE_REGION_END_MARKER: String = "<|editable_region_end|>"

    /** Code-fence token used to delimit the excerpt and unified-diff blocks. */
    const val CODE_FENCE: String = "```"

    val baseInstruction = "You are a code completion assistant and your task is to analyze user edits and " +
                          "then rewrite an excerpt that the user provides, suggesting the appropriate edits " +
                          "within the excerpt, taking into account the cursor location."

    private fun StringBuilder.wrap(
        open: String,
        close: String = open,
        action: StringBuilder.() -> Unit,
    ) {
        // Open and close markers each end with a newline; the action's content must supply its own
        // final newline or the close marker joins its last line.
        append(open).append('\n')
        action()
        append(close).append('\n')
    }

    private fun StringBuilder.wrap(
        marker: Pair<String, String>,
        action: StringBuilder.() -> Unit,
    ) {
        wrap(marker.first, marker.second, action)
    }

    /**
     * Builds the excerpt section followed by the start of the response:
     *
     * ```
     * ### User Excerpt:
     *
     * ```<filepath>
     * <prefix><|editable_region_start|>
     * <editableRegionPrefix><|user_cursor_is_here|><editableRegionSuffix>
     * <|editable_region_end|>
     * <suffix>
     * ```
     *
     * ### Response:
     *
     * ```<filepath>
     * <prefix><|editable_region_start|>
     * ```
     */
    fun buildExcerptSection(
        filepath: String,
        prefix: String,
        editableRegionPrefix: String,
        editableRegionSuffix: String,
        suffix: String,
    ): String = buildString {
        append("### User Excerpt:\n\n")
        // The opening fence carries the filepath as its info string, e.g. "```src/A.kt", while the
        // closing fence is bare.
        wrap(marker = Pair(CODE_FENCE + filepath, CODE_FENCE)) {
            append(prefix)
            wrap(EDITABLE_REGION_START_MARKER to EDITABLE_REGION_END_MARKER) {
                append(editableRegionPrefix)
                append(CURSOR_MARKER)
                append(editableRegionSuffix)
                // This newline puts the end marker on its own line, since wrap appends the close
                // text right after the action.
                append('\n')
            }
            // Suffix is written after the end marker's line, then a newline so the closing fence
            // starts a fresh line.
            append(suffix)
            append('\n')
        }

        // The leading newline leaves a blank line between the excerpt's closing fence and the
        // response header.
        append("\n### Response:\n\n")
        append(CODE_FENCE + filepath).append('\n')
        // The response repeats prefix and the start marker, so the model continues directly with
        // the editable region's contents.
        append(prefix)
        append(EDITABLE_REGION_START_MARKER).append('\n')
    }

    /**
     * Estimates the token count of the parts of the prompt that are always present:
     * the instructions preamble and the excerpt section. Edit-history content is excluded.
     */
    fun estimateMandatoryTokens(
        filepath: String,
        prefix: String,
        editableRegionPrefix: String,
        editableRegionSuffix: String,
        suffix: String,
    ): Int {
        // The two parts are estimated separately and summed, so the total can differ slightly from
        // estimating the concatenated string if the estimator is not additive.
        return PromptContextPacking.estimateTokenCount(buildPromptPrefix()) +
               PromptContextPacking.estimateTokenCount(
                   buildExcerptSection(filepath, prefix, editableRegionPrefix, editableRegionSuffix, suffix)
               )
    }

    /**
     * Returns the estimated token count of a single [NesObservedEvents.UserEdited] event's
     * rendered entry (header + diff) in the `### User Edits:` block.
     */
    fun estimateHistoryItemTokens(item: NesObservedEvents.UserEdited): Int {
        // Each item is rendered alone with its trailing blank line, so summing per-item estimates
        // matches the layout buildHistorySection produces for the whole list.
        return PromptContextPacking.estimateTokenCount(buildHistorySection(listOf(item)))
    }

    /**
     * Builds the `### Instructions` section and the `### User Edits:` header.
     * No history entries and no excerpt block are included.
     */
    fun buildPromptPrefix(): String = buildString {
        append("### Instructions").append('\n').append('\n')
        append(baseInstruction).append('\n').append('\n')
        append("### User Edits:").append('\n').append('\n')
    }

    /**
     * Renders only the `### User Edits:` entries for the given [history], without
     * the section header. Each entry is formatted as:
     *
     * ```
     * User edited "<filepath>":
     *
     * ```diff
     * <unified diff>
     * ```
     * ```
     *
     * Multiple entries are separated by a blank line.
     */
    fun buildHistorySection(history: List<NesObservedEvents.UserEdited>): String = buildString {
        history.forEach { item ->
            append("User edited \"${item.filepath}\":").append('\n')
            append('\n')
            val diffFence = CODE_FENCE + "diff"
            wrap(marker = Pair(diffFence, CODE_FENCE)) {
                // A unifiedDiff lacking a trailing newline would put the closing fence on its last
                // line.
                append(item.unifiedDiff)
            }
            // This newline produces the blank line separating entries; an empty history yields an
            // empty string.
            append('\n')
        }
    }

    /**
     * Builds the full prompt for the given context, including the whole [history].
     */
    fun buildPrompt(
        filepath: String,
        prefix: String,
        editableRegionPrefix: String,
        editableRegionSuffix: String,
        suffix: String,
        history: List<NesObservedEvents.UserEdited>,
    ): String = buildString {
        append(buildPromptPrefix())
        append(buildHistorySection(history))
        append(buildExcerptSection(filepath, prefix, editableRegionPrefix, editableRegionSuffix, suffix))
    }

    /**
     * Passes the streamed response through with cursor markers removed, up to the first chunk
     * containing [`<|editable_region_end|>`][EDITABLE_REGION_END_MARKER]. From that chunk the marker
     * and any code fences are stripped, and the remainder is emitted (trimmed at the end) only if
     * it is not blank. Everything after that chunk is discarded.
     */
    fun parseOutput(stream: Flow<String>): Flow<String> = stream.transformWhile { chunk ->
        val chunkWithoutCursor = chunk.replace(CURSOR_MARKER, "")

        // The end marker is matched within a single chunk only; if a stream splits it across two
        // chunks, neither piece matches and both are emitted as text.
        if (chunkWithoutCursor.contains(EDITABLE_REGION_END_MARKER)) {
            // Fences are stripped only from the terminating chunk, so any closing fence the model
            // writes after its replacement text is dropped with the marker; fences in earlier
            // chunks pass through unchanged.
            val lineWithoutEndMarker = chunkWithoutCursor
                .replace(EDITABLE_REGION_END_MARKER, "")
                .replace(CODE_FENCE, "")
            // A chunk holding only the marker, a fence or whitespace would add nothing, so it is
            // not emitted.
            if (lineWithoutEndMarker.isNotBlank()) {
                emit(lineWithoutEndMarker.trimEnd())
            }
            // Returning false ends collection, so chunks after the marker are never read or
            // emitted.
            return@transformWhile false
        }

        // Cursor markers are removed from every chunk because the response replaces the editable
        // region and must not carry the marker back into the document.
        emit(chunkWithoutCursor)
        true
    }
}
