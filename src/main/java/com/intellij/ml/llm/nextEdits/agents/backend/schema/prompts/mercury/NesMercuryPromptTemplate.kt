/*
 * Builds the Mercury Next Edit prompt as tagged text blocks, estimates its token cost piece by
 * piece, packs history and context items under a token budget, and strips code fences from the
 * model's reply. buildPackedPlan turns each item into a budget candidate using the estimate
 * helpers, lets buildBudgetedSchemaAssemblyResult choose which items fit, and turns the chosen
 * items into a MercuryContext that buildPrompt renders. The estimate helpers format the same
 * strings that buildPrompt emits, so a layout change made in only one of them makes the budget
 * drift from the real prompt.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.schema.prompts.mercury

import com.intellij.ml.llm.nextEdits.agents.backend.context.NesCollectedContextItem
import com.intellij.ml.llm.nextEdits.agents.backend.context.NesContextItem
import com.intellij.ml.llm.nextEdits.agents.backend.context.NesObservedEvents
import com.intellij.ml.llm.nextEdits.agents.backend.deployments.inceptionlabs.NesPromptSchemaMercury
import com.intellij.ml.llm.nextEdits.agents.backend.deployments.inceptionlabs.NesPromptSchemaMercury.MercuryContext
import com.intellij.ml.llm.nextEdits.agents.backend.schema.SchemaAssemblyResult
import com.intellij.ml.llm.nextEdits.agents.backend.schema.contextPacking.PromptContextPacking
import com.intellij.ml.llm.nextEdits.agents.backend.schema.createFrom.NesSchemaFileSnapshot
import com.intellij.ml.llm.nextEdits.agents.backend.schema.createFrom.PackedSchemaBudget
import com.intellij.ml.llm.nextEdits.agents.backend.schema.createFrom.PackedSchemaInputs
import com.intellij.ml.llm.nextEdits.agents.backend.schema.createFrom.buildBudgetedSchemaAssemblyResult
import com.intellij.ml.llm.nextEdits.backend.diagnostics.NextEditSemanticContextCollectionReport

/**
 * Mercury prompt formatting for Next Edit requests.
 *
 * Sections are emitted in this order:
 *
 * 1. `<|recently_viewed_code_snippets|>` - retrieved neighbors
 * 2. `<|current_file_content|>`          - prefix + editable region + suffix
 * 3. `<|edit_diff_history|>`             - recent user edits as unified diffs
 */
object NesMercuryPromptTemplate {
  private const val CONTEXT_SECTION = "recently_viewed_code_snippets"
  private const val CONTEXT_ITEM = "recently_viewed_code_snippet"
  private const val CONTEXT_FILEPATH = "code_snippet_file_path"
  private const val CURRENT_FILE_SECTION = "current_file_content"
  private const val CURRENT_FILE_FILEPATH = "current_file_path"
  private const val REWRITABLE_REGION = "code_to_edit"
  private const val HISTORY_SECTION = "edit_diff_history"
  /**
   * Public; formatCurrentFileForMercury places it exactly between editablePrefix and
   * editableSuffix.
   */
  const val CURSOR_MARKER: String = "<|cursor|>"
  private const val BACKTICKS = "```"

  private fun startTag(tag: String): String = "<|$tag|>"

  private fun endTag(tag: String): String = "<|/$tag|>"

  /**
   * The block must end its own output with a newline, or the end tag is written on the same line;
   * for example, tag "x" with a block writing "a\n" yields "<|x|>\na\n<|/x|>\n".
   */
  private fun wrapInto(target: StringBuilder, tag: String, block: StringBuilder.() -> Unit) {
    target.append(startTag(tag)).append('\n')
    target.block()
    target.append(endTag(tag)).append('\n')
  }

  fun formatContextSectionForMercury(context: List<NesContextItem.CodeChunk>): String = buildString {
    wrapInto(this, CONTEXT_SECTION) {
      // An empty list still emits the section with one blank line inside it; return@wrapInto
      // leaves only the lambda, so the end tag is still written.
      if (context.isEmpty()) {
        append('\n')
        return@wrapInto
      }

      context.forEachIndexed { index, item ->
        wrapInto(this, CONTEXT_ITEM) {
          append("$CONTEXT_FILEPATH: ${item.filepath}").append('\n')
          append(item.content)
          // A newline is added only to non-empty content that lacks one, so empty content puts the
          // end tag right after the file path line.
          if (item.content.isNotEmpty() && !item.content.endsWith('\n')) append('\n')
        }
        // Items are separated by a blank line, with none after the last one.
        if (index < context.lastIndex) append('\n')
      }
    }
  }

  /**
   * Repeats the per-item layout of the loop above so that estimateContextItemTokens measures the
   * same text.
   */
  private fun formatContextItemForMercury(item: NesContextItem.CodeChunk): String = buildString {
    wrapInto(this, CONTEXT_ITEM) {
      append("$CONTEXT_FILEPATH: ${item.filepath}").append('\n')
      append(item.content)
      if (item.content.isNotEmpty() && !item.content.endsWith('\n')) append('\n')
    }
  }

  fun formatCurrentFileForMercury(
    filepath: String,
    prefix: String,
    editablePrefix: String,
    editableSuffix: String,
    suffix: String,
  ): String = buildString {
    wrapInto(this, CURRENT_FILE_SECTION) {
      append("$CURRENT_FILE_FILEPATH: $filepath").append('\n')
      // The newline is unconditional, so an empty prefix still leaves a blank line before the
      // code_to_edit tag.
      append(prefix).append('\n')
      wrapInto(this, REWRITABLE_REGION) {
        append(editablePrefix)
        append(CURSOR_MARKER)
        // The trailing newline is always added, even when editableSuffix already ends with one.
        append(editableSuffix).append('\n')
      }
      append(suffix)
      if (suffix.isNotEmpty() && !suffix.endsWith('\n')) append('\n')
    }
  }

  fun formatHistorySection(history: List<NesObservedEvents.UserEdited>): String = buildString {
    wrapInto(this, HISTORY_SECTION) {
      if (history.isEmpty()) {
        append('\n')
        return@wrapInto
      }

      for (item in history) {
        // Both diff header lines carry the same path.
        append("--- ${item.filepath}").append('\n')
        append("+++ ${item.filepath}").append('\n')
        append(item.unifiedDiff)
        // Unlike context items, an empty diff still gets a newline. A blank line follows every
        // item, including the last, so it stays inside the section just before the end tag.
        if (!item.unifiedDiff.endsWith('\n')) append('\n')
        append('\n')
      }
    }
  }

  private fun formatHistoryItem(item: NesObservedEvents.UserEdited): String = buildString {
    append("--- ${item.filepath}").append('\n')
    append("+++ ${item.filepath}").append('\n')
    append(item.unifiedDiff)
    if (!item.unifiedDiff.endsWith('\n')) append('\n')
    append('\n')
  }

  fun buildPrompt(context: MercuryContext): String = buildPrompt(
    filepath = context.filepath,
    prefix = context.prefix,
    editablePrefix = context.editableRegionPrefix,
    editableSuffix = context.editableRegionSuffix,
    suffix = context.suffix,
    history = context.history,
    context = context.context,
  )

  fun buildPrompt(
    filepath: String,
    prefix: String,
    editablePrefix: String,
    editableSuffix: String,
    suffix: String,
    history: List<NesObservedEvents.UserEdited>,
    context: List<NesContextItem.CodeChunk> = emptyList(),
  ): String = buildString {
    // Each section already ends with a newline, so the extra newline leaves one blank line between
    // sections; trimEnd then removes the newlines after the history end tag.
    append(formatContextSectionForMercury(context))
    append('\n')
    append(formatCurrentFileForMercury(filepath, prefix, editablePrefix, editableSuffix, suffix))
    append('\n')
    append(formatHistorySection(history))
  }.trimEnd('\n')

  fun estimateMandatoryTokens(
    filepath: String,
    prefix: String,
    editablePrefix: String,
    editableSuffix: String,
    suffix: String,
  ): Int {
    // Sums separate estimates of the fixed pieces with both optional sections empty; items
    // admitted by packing are then counted on top of this base.
    return PromptContextPacking.estimateTokenCount(formatContextSectionForMercury(emptyList())) +
      PromptContextPacking.estimateTokenCount("\n") +
      PromptContextPacking.estimateTokenCount(formatCurrentFileForMercury(filepath, prefix, editablePrefix, editableSuffix, suffix)) +
      PromptContextPacking.estimateTokenCount("\n") +
      PromptContextPacking.estimateTokenCount(formatHistorySection(emptyList()))
  }

  fun estimateContextItemTokens(item: NesContextItem.CodeChunk): Int =
    PromptContextPacking.estimateTokenCount(formatContextItemForMercury(item) + "\n")

  fun estimateHistoryItemTokens(item: NesObservedEvents.UserEdited): Int =
    PromptContextPacking.estimateTokenCount(formatHistoryItem(item))

  /**
   * Returns minus one newline's estimate, and the same value is passed as overhead for both the
   * context and the history section.
   */
  fun estimateOptionalSectionOverheadTokens(): Int = -PromptContextPacking.estimateTokenCount("\n")

  fun buildPackedPlan(
    fileSnapshot: NesSchemaFileSnapshot,
    history: List<NesObservedEvents.UserEdited>,
    context: List<NesCollectedContextItem>,
    maxTokenCount: Int,
    semanticContextCollectionReport: NextEditSemanticContextCollectionReport? = null,
  ): SchemaAssemblyResult<MercuryContext> {
    // Each history candidate id is made from the file path and the diff's hashCode, so two
    // identical edits to the same file get the same id. Every context payload must be a CodeChunk;
    // any other payload makes the cast throw ClassCastException.
    val budget = PackedSchemaBudget(
      estimateMandatoryTokens = {
        estimateMandatoryTokens(
          filepath = fileSnapshot.filepath,
          prefix = fileSnapshot.prefix,
          editablePrefix = fileSnapshot.editableRegionPrefix,
          editableSuffix = fileSnapshot.editableRegionSuffix,
          suffix = fileSnapshot.suffix,
        )
      },
      historyCandidates = history.map { item ->
        PromptContextPacking.HistoryItemCandidate(
          stableId = "history-${item.filepath}:${item.unifiedDiff.hashCode()}",
          kind = PromptContextPacking.historyItemKind(item),
          estimatedTokens = estimateHistoryItemTokens(item),
        )
      },
      contextCandidates = context.map { item ->
        PromptContextPacking.ContextItemCandidate(
          stableId = item.stableId,
          kind = PromptContextPacking.contextItemKind(item.payload),
          estimatedTokens = estimateContextItemTokens(item.payload as NesContextItem.CodeChunk),
          collectorId = item.collectorId,
        )
      },
      contextSectionOverheadTokens = estimateOptionalSectionOverheadTokens(),
      historySectionOverheadTokens = estimateOptionalSectionOverheadTokens(),
      maxContextItems = NesPromptSchemaMercury.MAX_CONTEXT_ITEMS,
      maxHistoryItems = NesPromptSchemaMercury.MAX_HISTORY_ITEMS,
    )

    // The builder copies the snapshot fields unchanged and takes only history and context from the
    // packed inputs. Context payloads are cast back to CodeChunk under the same rule as the
    // candidates above.
    return buildBudgetedSchemaAssemblyResult(
      snapshot = fileSnapshot,
      maxTokenCount = maxTokenCount,
      history = history,
      contextItems = context,
      budget = budget,
      semanticContextCollectionReport = semanticContextCollectionReport,
    ) { packedInputs ->
      MercuryContext(
        filepath = fileSnapshot.filepath,
        prefix = fileSnapshot.prefix,
        suffix = fileSnapshot.suffix,
        editableRegionPrefix = fileSnapshot.editableRegionPrefix,
        editableRegionSuffix = fileSnapshot.editableRegionSuffix,
        lineNumberStart = fileSnapshot.editableRegionStartLineNumber,
        history = packedInputs.history,
        context = packedInputs.context.map { it.payload as NesContextItem.CodeChunk },
      )
    }
  }

  fun parsePromptOutput(modelOutput: String): String {
    // Output with no triple backticks anywhere is returned as is.
    if (!modelOutput.contains(BACKTICKS)) return modelOutput
    val allLines = modelOutput.lines()
    // Only a first or last line that starts with backticks is dropped, and fences in the middle
    // are kept; "```kotlin\nval a = 1\n```" becomes "val a = 1".
    val linesWithoutBackticks = allLines.withIndex().mapNotNull { (i, line) ->
      if ((i == 0 || i == allLines.lastIndex) && line.startsWith(BACKTICKS)) null
      else line
    }
    // lines() also splits on "\r\n", and rejoining with "\n" turns such line endings into "\n".
    return linesWithoutBackticks.joinToString("\n")
  }
}
