package com.intellij.ml.llm.nextEdits.agents.backend.schema.prompts.zeta

import com.intellij.ml.llm.nextEdits.agents.backend.context.NesContextItem.CodeChunk
import com.intellij.ml.llm.nextEdits.agents.backend.context.NesObservedEvents.UserEdited
import com.intellij.ml.llm.nextEdits.agents.backend.schema.contextPacking.PromptContextPacking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.transformWhile
import org.jetbrains.annotations.ApiStatus

/**
 * Builds the Zeta-2 next-edit prompt (FIM-fenced file entries with a marked-up editable region)
 * and parses the streamed model output.
 */
@ApiStatus.Internal
object Zeta2PromptTemplate {
  const val FIM_PREFIX_MARKER = "<[fim-prefix]>"
  const val FIM_SUFFIX_MARKER = "<[fim-suffix]>"
  const val FIM_MIDDLE_MARKER = "<[fim-middle]>"
  const val FILENAME_MARKER = "<filename>"

  const val CURSOR_MARKER = "<|user_cursor|>"

  const val CURRENT_MARKER = "<<<<<<< CURRENT"

  const val UPDATED_SEPARATOR_MARKER = "======="

  const val EDITABLE_REGION_END_MARKER = ">>>>>>> UPDATED"

  /**
   * A single file entry: filename header, content, and a trailing blank line.
   */
  private fun StringBuilder.appendFileEntry(
    filepath: String,
    content: String,
  ) {
    append(FILENAME_MARKER)
    append(filepath).append('\n')
    append(content)
    // Empty content gets no newline, leaving just the header line and one blank line.
    if (content.isNotEmpty() && !content.endsWith('\n')) append('\n')
    append('\n')
  }

  /**
   * Renders a [UserEdited] as a git-style diff:
   * prepends `--- a/<path>` / `+++ b/<path>` headers when the diff doesn't
   * carry them.
   *
   * Trailing newlines are trimmed and exactly one `\n` is appended.
   */
  private fun UserEdited.asGitDiff(): String = buildString {
    // Trimming first keeps exactly one trailing newline, e.g. "@@ -1 +1 @@\n-a\n+b\n\n\n" ends
    // with a single "\n".
    val diff = unifiedDiff.trimEnd('\n')
    if (!hasFileHeaders(diff)) {
      append("--- a/$filepath").append('\n')
      append("+++ b/$filepath").append('\n')
    }
    append(diff)
    append('\n')
  }

  /** Checks whether the first non-blank line is a `diff --git` or `--- ` header. */
  private fun hasFileHeaders(diff: String): Boolean {
    // A blank or empty diff has no header, so the `--- a/` and `+++ b/` lines are added.
    val first = diff.lineSequence().firstOrNull { it.isNotBlank() } ?: return false
    return first.startsWith("diff --git") || first.startsWith("--- ")
  }

  /**
   * Format a history of [UserEdited] as a sequence of Git-formatted diffs.
   */
  fun formatHistory(history: List<UserEdited>): String {
    return buildString {
      history.forEachIndexed { index, event ->
        append(event.asGitDiff())
        // The separator goes only between items, so one entry has no blank line after it.
        if (index < history.lastIndex) append('\n')
      }
    }
  }

  /** `<[fim-suffix]>` leading section — renders the file suffix. */
  fun buildSuffixSection(suffix: String): String {
    return buildString {
      append(FIM_SUFFIX_MARKER).append('\n')
      append(suffix)
      if (suffix.isNotEmpty() && !suffix.endsWith('\n')) append('\n')
    }
  }

  /** Context code chunks, one file entry each. */
  fun buildContextSection(context: List<CodeChunk>): String {
    return buildString {
      for (chunk in context) appendFileEntry(chunk.filepath, chunk.content)
    }
  }

  /** The synthetic `edit_history` file entry emitted before the active file. */
  fun buildHistorySection(history: List<UserEdited>): String {
    return buildString { appendFileEntry("edit_history", formatHistory(history)) }
  }

  /**
   * Active-file section ending right after `<[fim-middle]>`.
   */
  fun buildEditableFileSection(
    filepath: String,
    prefix: String,
    editableRegionPrefix: String,
    editableRegionSuffix: String,
  ): String {
    return buildString {
      append(FILENAME_MARKER)
      append(filepath).append('\n')
      append(prefix)
      // An empty prefix adds nothing, so `<<<<<<< CURRENT` follows the filename line directly.
      if (prefix.isNotEmpty() && !prefix.endsWith('\n')) append('\n')
      append(CURRENT_MARKER).append('\n')

      val editableRegion = editableRegionPrefix + CURSOR_MARKER + editableRegionSuffix
      append(editableRegion)
      // Always ends in a newline, even when empty, because the cursor marker alone is never empty;
      // the separator then starts its own line.
      if (!editableRegion.endsWith('\n')) append('\n')

      append(UPDATED_SEPARATOR_MARKER).append('\n')
      append(FIM_MIDDLE_MARKER)
    }
  }

  fun buildPrompt(
    filepath: String,
    prefix: String,
    editableRegionPrefix: String,
    editableRegionSuffix: String,
    suffix: String,
    history: List<UserEdited>,
    context: List<CodeChunk>,
  ): String {
    return buildString {
      // The suffix goes first and the active file last, so the prompt ends on `<[fim-middle]>` and
      // the model continues with the rewritten region.
      append(buildSuffixSection(suffix))
      append(FIM_PREFIX_MARKER)

      append(buildContextSection(context))
      append(buildHistorySection(history))
      append(buildEditableFileSection(filepath, prefix, editableRegionPrefix, editableRegionSuffix))
    }
  }

  /**
   * Estimate the tokens of the fixed prompt sections.
   */
  fun estimateMandatoryTokens(
    filepath: String,
    prefix: String,
    editableRegionPrefix: String,
    editableRegionSuffix: String,
    suffix: String,
  ): Int {
    return PromptContextPacking.estimateTokenCount(buildSuffixSection(suffix)) +
           PromptContextPacking.estimateTokenCount(FIM_PREFIX_MARKER) +
           PromptContextPacking.estimateTokenCount(buildHistorySection(emptyList())) +
           PromptContextPacking.estimateTokenCount(buildEditableFileSection(filepath, prefix, editableRegionPrefix, editableRegionSuffix))
  }

  fun estimateContextItemTokens(item: CodeChunk): Int {
    return PromptContextPacking.estimateTokenCount(buildContextSection(listOf(item)))
  }

  fun estimateHistoryItemTokens(item: UserEdited): Int {
    // The "\n" stands for the blank line formatHistory puts between items, so per-item costs sum
    // to the full section.
    return PromptContextPacking.estimateTokenCount(formatHistory(listOf(item)) + "\n")
  }

  fun estimateHistorySectionOverheadTokens(): Int {
    // Negative on purpose: each history item is costed with one extra "\n", but the last item in
    // formatHistory gets none, so this removes that one surplus separator.
    return -PromptContextPacking.estimateTokenCount("\n")
  }

  /** Strips cursor markers from the stream and stops after the end-of-region marker. */
  fun parseOutput(stream: Flow<String>): Flow<String> = stream.transformWhile {
    // Only whole markers are removed here; a marker split across two streamed chunks passes
    // through unchanged.
    val chunk = it.replace(CURSOR_MARKER, "")
    // Reaching the end marker ends the flow, so later chunks are never collected; text after the
    // marker in the same chunk is dropped with it.
    if (chunk.contains(EDITABLE_REGION_END_MARKER)) {
      val line = chunk.replace(EDITABLE_REGION_END_MARKER, "")
      // A chunk holding only the marker and whitespace emits nothing.
      if (line.isNotBlank()) emit(line.trimEnd())
      return@transformWhile false
    }
    emit(chunk)
    true
  }
}
