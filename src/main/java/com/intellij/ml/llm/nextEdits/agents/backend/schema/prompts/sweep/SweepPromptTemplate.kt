/*
 * Builds a next-edit prompt as a chain of sections, each opened by FILE_SEP and a header line,
 * then parses the model's streamed reply and estimates the token cost of each section. buildPrompt
 * joins the sections in a fixed order and ends with an open "updated/" header plus prefill, so the
 * model's output continues the editable region. The estimate functions run the same formatters on
 * single items, so each estimate measures exactly the text buildPrompt would append. Recorded
 * edits arrive as unified diffs and are rewritten into original/updated blocks whose line range
 * comes from the hunk headers.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.schema.prompts.sweep

import com.intellij.ml.llm.nextEdits.agents.backend.context.NesContextItem
import com.intellij.ml.llm.nextEdits.agents.backend.context.NesObservedEvents
import com.intellij.ml.llm.nextEdits.agents.backend.schema.contextPacking.PromptContextPacking
import com.intellij.ml.llm.nextEdits.agents.backend.schema.prompts.PromptUtils
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.transformWhile

object SweepPromptTemplate {
  // Special tokens
  const val FILE_SEP = "<|file_sep|>"

  /**
   * Each chunk becomes FILE_SEP, its path on one line, then its content. A newline is added only
   * when the content is non-empty and lacks one, so the next FILE_SEP always starts a fresh line.
   * Empty content leaves just the header, and an empty list yields "".
   */
  fun formatFileChunksSection(fileChunks: List<NesContextItem.RecentFileChunk>): String {
    return buildString {
      for (chunk in fileChunks) {
        append(FILE_SEP)
        append(chunk.filepath)
        append('\n')
        append(chunk.content)
        if (chunk.content.isNotEmpty() && !chunk.content.endsWith('\n')) {
          append('\n')
        }
      }
    }
  }

  fun formatInitialFileSection(filepath: String, fileContext: String): String {
    return buildString {
      append(FILE_SEP)
      append(filepath)
      append('\n')
      append(fileContext)
      if (fileContext.isNotEmpty() && !fileContext.endsWith('\n')) {
        append('\n')
      }
    }
  }

  fun formatDiagnosticsSection(diagnostics: List<NesContextItem.DiagnosticResult>): String {
    return buildString {
      for (diagnostic in diagnostics) {
        append(FILE_SEP)
        append("diagnostics")
        append('\n')
        val severity = diagnostic.severity?.let { "[$it] " }.orEmpty()
        append("$severity${diagnostic.message} at line ${diagnostic.lineNumber + 1}:")
        append('\n')
        append(diagnostic.lineText)
        append('\n')
      }
    }
  }

  fun formatContextSection(context: List<NesContextItem.CodeChunk>): String {
    return buildString {
      for (contextItem in context) {
        append(FILE_SEP)
        append(contextItem.filepath)
        append('\n')
        append(contextItem.content)
        if (contextItem.content.isNotEmpty() && !contextItem.content.endsWith('\n')) {
          append('\n')
        }
      }
    }
  }

  /**
   * An empty list returns "" so no intro or tags appear. Otherwise the intro and the
   * <recent_changes> wrapper are written once per call, so a single-item estimate from
   * estimateHistoryItemTokens includes them too.
   */
  fun formatHistorySection(history: List<NesObservedEvents.UserEdited>): String {
    if (history.isEmpty()) return ""
    return buildString {
      appendLine("The user recently made the following changes:")
      appendLine()

      appendLine("<recent_changes>")
      for (change in history) {
        append(diffAsBeforeAfter(change))
      }
      appendLine("</recent_changes>")

      appendLine()
    }
  }

  fun formatUserActionsSection(userActions: List<NesObservedEvents.UserAction>): String {
    if (userActions.isEmpty()) return ""
    return buildString {
      appendLine("The user recently performed the following actions:")
      for (action in userActions) {
        append("- ")
        append(action.actionType)

        action.filepath.takeIf { it.isNotBlank() }?.let {
          append(" in ")
          append(it)
        }

        action.lineNumber?.let {
          append(" @ line ")
          append(it + 1)
        }

        appendLine()
      }

      appendLine()
    }
  }

  /**
   * Note that the first parameter, excerpt, is the current text, yet it is written second. Both
   * blocks carry the same filepath:startLine:endLine label, which buildPrompt then reuses for the
   * trailing "updated/" header.
   */
  fun formatFileStateSections(excerpt: String, original: String, filepath: String, startLine: Int, endLine: Int): String = buildString {
    append(FILE_SEP)
    append("original/$filepath:$startLine:$endLine")
    append('\n')
    append(original)
    if (original.isNotEmpty() && !original.endsWith('\n')) {
      append('\n')
    }

    append(FILE_SEP)
    append("current/$filepath:$startLine:$endLine")
    append('\n')
    append(excerpt)
    if (excerpt.isNotEmpty() && !excerpt.endsWith('\n')) {
      append('\n')
    }
  }

  /**
   * Build prompt using the Sweep format.
   *
   * Format structure:
   * - File chunks (context files)
   * - Original context file
   * - Diagnostics
   * - Retrieved code context
   * - User edit history as original/updated blocks
   * - Recent user actions
   * - Current file state (original/ and current/)
   * - Model's prediction (updated/)
   */
  fun buildPrompt(context: NesPromptSchemaSweep.SweepContext): String = buildPrompt(
    filepath = context.filepath,
    fileContext = context.fileContext,
    fileChunks = context.fileChunks,
    current = context.editableRegion,
    original = context.original,
    startLine = context.lineNumberStart + 1,
    endLine = context.lineNumberStart + PromptUtils.getCountLines(context.editableRegion),
    history = context.history,
    userActions = context.userActions,
    retrievalContext = context.context,
    diagnostics = context.diagnostics,
    prefill = context.prefill
  )

  fun buildPrompt(
    filepath: String,
    fileContext: String,
    fileChunks: List<NesContextItem.RecentFileChunk>,
    current: String,
    original: String,
    startLine: Int,
    endLine: Int,
    history: List<NesObservedEvents.UserEdited>,
    userActions: List<NesObservedEvents.UserAction> = emptyList(),
    retrievalContext: List<NesContextItem.CodeChunk>,
    diagnostics: List<NesContextItem.DiagnosticResult> = emptyList(),
    prefill: String = "",
  ): String = buildString {
    append(formatFileChunksSection(fileChunks))
    append(formatInitialFileSection(filepath, fileContext))
    append(formatDiagnosticsSection(diagnostics))
    append(formatContextSection(retrievalContext))
    append(formatHistorySection(history))
    append(formatUserActionsSection(userActions))
    append(formatFileStateSections(current, original, filepath, startLine, endLine))
    // The prompt ends inside the updated section with no closing newline, so the model's first
    // output token continues the prefill directly. parseOutput later cuts the reply at the model's
    // next FILE_SEP.
    append(FILE_SEP)
    append("updated/$filepath:$startLine:$endLine")
    append('\n')
    append(prefill)
  }

  /**
   * For each token, the earlier of FILE_SEP and "</s>" decides the cut. Text before the cut is
   * emitted, trimmed at the end, only if it is not blank, and returning false ends collection. For
   * example, "x = 1\n<|file_sep|>foo" emits "x = 1" and the flow completes. Tokens without a
   * marker pass through unchanged.
   */
  fun parseOutput(stream: Flow<String>): Flow<String> = stream.transformWhile { token ->
    val nextFileSep = token.indexOf(FILE_SEP).takeIf { it >= 0 }
    val eos = token.indexOf("</s>").takeIf { it >= 0 }
    val stopIndex = when {
      nextFileSep == null -> eos
      eos == null -> nextFileSep
      else -> minOf(nextFileSep, eos)
    }
    if (stopIndex != null) {
      val cleanedToken = token.substring(0, stopIndex)
      if (cleanedToken.isNotBlank()) {
        emit(cleanedToken.trimEnd())
      }
      return@transformWhile false
    }

    emit(token)
    return@transformWhile true
  }

  /**
   * Splits the text before the cursor into pretokens and drops the last one, so the prefill stops
   * at a pretoken boundary before the cursor. For "val foo" with cursor 7, the pieces are "val"
   * and " foo", and the prefill is "val". With zero or one piece the result is "". take caps the
   * cursor at the region length.
   */
  fun computePrefill(currentEditableRegion: String, relativeCursor: Int): String {
    val prefixBeforeCursor = currentEditableRegion.take(relativeCursor)

    val tokens = QWEN2_PRETOKENIZE_REGEX.findAll(prefixBeforeCursor).toList()

    return if (tokens.size > 1) {
      tokens.dropLast(1).joinToString(separator = "") { it.value }
    }
    else ""
  }

  /**
   * Estimate tokens for mandatory sections (current file state + updated marker).
   * This content is always included in prompts.
   */
  fun estimateMandatoryTokens(
    filepath: String,
    currentEditableRegion: String,
    original: String,
    startLine: Int,
    endLine: Int,
    prefill: String
  ): Int {
    // Both parts go through the same formatting as buildPrompt, so the estimate tracks the exact
    // text that is always appended.
    val currentSection = PromptContextPacking.estimateTokenCount(formatFileStateSections(currentEditableRegion, original, filepath, startLine, endLine))
    // Includes the FILE_SEP marker that introduces the updated section
    val updatedMarkerTokens = PromptContextPacking.estimateTokenCount("${FILE_SEP}updated/$filepath:$startLine:$endLine\n$prefill")
    return currentSection + updatedMarkerTokens
  }

  // ============================================================
  // Optional content estimation (includes FILE_SEP markers)
  // ============================================================

  fun estimateOptionalFileContextTokens(filepath: String, fileContext: String): Int =
    PromptContextPacking.estimateTokenCount(formatInitialFileSection(filepath, fileContext))

  /**
   * Wrapping the item in a one-element list makes the estimate include its FILE_SEP header and
   * path line.
   */
  fun estimateOptionalFileChunkTokens(item: NesContextItem.RecentFileChunk): Int =
    PromptContextPacking.estimateTokenCount(formatFileChunksSection(listOf(item)))

  fun estimateOptionalDiagnosticTokens(item: NesContextItem.DiagnosticResult): Int =
    PromptContextPacking.estimateTokenCount(formatDiagnosticsSection(listOf(item)))

  fun estimateContextItemTokens(item: NesContextItem.CodeChunk): Int =
    PromptContextPacking.estimateTokenCount(formatContextSection(listOf(item)))

  fun estimateHistoryItemTokens(item: NesObservedEvents.UserEdited): Int =
    PromptContextPacking.estimateTokenCount(formatHistorySection(listOf(item)))

  fun estimateUserActionTokens(item: NesObservedEvents.UserAction): Int =
    PromptContextPacking.estimateTokenCount(formatUserActionsSection(listOf(item)))

  /**
   * Convert unified diff to before/after format used in SWEEP prompts.
   * Preserves the start line number from the unified diff hunk header.
   */
  private fun diffAsBeforeAfter(edit: NesObservedEvents.UserEdited): String {
    // The header shows the source-side range taken from the hunks, not the destination range.
    val parsed = parseUnifiedDiffWithRange(edit.unifiedDiff)
    return buildString {
      append(FILE_SEP)
      append("${edit.filepath}:${parsed.startLine}:${parsed.endLine}")
      append('\n')
      append("original:")
      append('\n')
      append(parsed.before)
      if (parsed.before.isNotEmpty() && !parsed.before.endsWith('\n')) {
        append('\n')
      }
      append("updated:")
      append('\n')
      append(parsed.after)
      if (parsed.after.isNotEmpty() && !parsed.after.endsWith('\n')) {
        append('\n')
      }
    }
  }

  /**
   * Parse unified diff and extract before (removed/context), after (added/context), and line ranges.
   * Returns the line range based on the source (old file) line numbers from hunk headers.
   * Multiple hunks are merged into a single before/after pair with the full line range.
   */
  private fun parseUnifiedDiffWithRange(unifiedDiff: String): ParsedDiff {
    // firstSourceStart stays null until the first hunk header. That null state is what lets the
    // file-header check below tell "---"/"+++" headers apart from removed or added content lines.
    val beforeLines = mutableListOf<String>()
    val afterLines = mutableListOf<String>()
    var firstSourceStart: Int? = null
    var maxSourceEnd = 0

    unifiedDiff.lineSequence().forEach { line ->
      val matcher = HUNK_HEADER_REGEX.matchEntire(line)
      if (matcher != null) {
        // Format: @@ -source_start,source_count +dest_start,dest_count @@
        val sourceStart = matcher.groupValues[1].toIntOrNull() ?: 0
        // An absent count group gives "", which toIntOrNull turns into null, and unified diff then
        // implies a count of 1. A count of 0, used for pure insertions, is raised to 1 on the next
        // line, so "@@ -7,0 +8,2 @@" ends at 7. "@@ -10,3 +10,5 @@" ends at 12.
        val sourceCount = matcher.groupValues[2].toIntOrNull() ?: 1

        if (firstSourceStart == null) {
          firstSourceStart = sourceStart
        }
        maxSourceEnd = maxOf(maxSourceEnd, sourceStart + maxOf(sourceCount, 1) - 1)
        return@forEach
      }

      // File headers, which come before the first hunk header, and "\ No newline" markers carry no
      // content, and they must be skipped before the "-" and "+" checks below, which would
      // otherwise take "---" and "+++" as removed or added lines.
      if (firstSourceStart == null && (line.startsWith("---") || line.startsWith("+++")) || line.startsWith("\\")) {
        return@forEach
      }

      when {
        // A line starting with "---" after the first hunk counts as a removed line whose text
        // begins with "--". Lines that match no branch, such as "diff --git" or "index", are
        // ignored.
        line.startsWith("-") -> beforeLines.add(line.drop(1))
        line.startsWith("+") -> afterLines.add(line.drop(1))
        line.startsWith(" ") -> {
          beforeLines.add(line.drop(1))
          afterLines.add(line.drop(1))
        }
        // An empty line is treated as blank context on both sides.
        line.isEmpty() -> {
          beforeLines.add("")
          afterLines.add("")
        }
      }
    }

    // With no hunk header, the range is 0:0. The joined text has no trailing newline, which
    // diffAsBeforeAfter adds back before "updated:".
    val startLine = firstSourceStart ?: 0
    return ParsedDiff(
      before = beforeLines.joinToString("\n"),
      after = afterLines.joinToString("\n"),
      startLine = startLine,
      endLine = maxOf(maxSourceEnd, startLine)
    )
  }

  private data class ParsedDiff(val before: String, val after: String, val startLine: Int, val endLine: Int)

  /**
   * Groups 1 and 2 are the source start and the optional count. The destination groups are matched
   * but never read.
   */
  private val HUNK_HEADER_REGEX = Regex("""^@@ -(\d+)(?:,(\d+))? \+(\d+)(?:,(\d+))? @@.*$""")

  /**
   * Splits text into English contraction suffixes, letter runs with one optional leading
   * non-letter, single digits, punctuation runs with trailing line breaks, and whitespace runs.
   */
  private val QWEN2_PRETOKENIZE_REGEX = Regex("""(?i:'s|'t|'re|'ve|'m|'ll|'d)|[^\r\n\p{L}\p{N}]?\p{L}+|\p{N}| ?[^\s\p{L}\p{N}]+[\r\n]*|\s*[\r\n]+|\s+(?!\S)|\s+""")

}
