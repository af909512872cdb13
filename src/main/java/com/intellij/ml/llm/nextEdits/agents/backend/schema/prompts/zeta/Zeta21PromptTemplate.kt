/*
 * Builds a fill-in-the-middle prompt in this order: the file suffix, a prefix marker, context
 * chunks, edit history, and the current file, whose editable region is rendered through the marker
 * codec with the cursor position, then a middle marker. The token estimators follow the same
 * layout so a caller can work out what budget remains for context and history items. parseOutput
 * reverses the rendering: it joins the streamed completion, maps it back onto the editable region
 * through the same codec, and strips cursor markers.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.schema.prompts.zeta

import com.intellij.ml.llm.nextEdits.agents.backend.context.NesContextItem
import com.intellij.ml.llm.nextEdits.agents.backend.context.NesObservedEvents
import com.intellij.ml.llm.nextEdits.agents.backend.schema.contextPacking.PromptContextPacking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.toList
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
object Zeta21PromptTemplate {
  const val END_MARKER = "<[end▁of▁sentence]>"
  const val CURSOR_MARKER = "<|user_cursor|>"

  /**
   * The same codec instance renders the editable region in prompts and applies spans in
   * parseOutput, so both sides use one cursor marker.
   */
  private val codec = Zeta21MarkerCodec(cursorMarker = CURSOR_MARKER)

  fun buildPrompt(
    filepath: String,
    prefix: String,
    editableRegionPrefix: String,
    editableRegionSuffix: String,
    suffix: String,
    history: List<NesObservedEvents.UserEdited>,
    context: List<NesContextItem.CodeChunk>,
  ): String {
    return buildString {
      // The suffix section goes ahead of the prefix marker.
      append(Zeta2PromptTemplate.buildSuffixSection(suffix))
      append("<[fim-prefix]>")
      append(Zeta2PromptTemplate.buildContextSection(context))
      append(Zeta2PromptTemplate.buildHistorySection(history))
      append(buildEditableFileSection(filepath, prefix, editableRegionPrefix, editableRegionSuffix))
    }
  }

  fun estimateMandatoryTokens(
    filepath: String,
    prefix: String,
    editableRegionPrefix: String,
    editableRegionSuffix: String,
    suffix: String,
  ): Int {
    // The context section is left out and history is counted as an empty section, so the cost of
    // each item must be added separately with the per-item estimators.
    return PromptContextPacking.estimateTokenCount(Zeta2PromptTemplate.buildSuffixSection(suffix)) +
           PromptContextPacking.estimateTokenCount("<[fim-prefix]>") +
           PromptContextPacking.estimateTokenCount(Zeta2PromptTemplate.buildHistorySection(emptyList())) +
           PromptContextPacking.estimateTokenCount(
             buildEditableFileSection(
               filepath = filepath,
               prefix = prefix,
               editableRegionPrefix = editableRegionPrefix,
               editableRegionSuffix = editableRegionSuffix,
             )
           )
  }

  fun estimateContextItemTokens(item: NesContextItem.CodeChunk): Int {
    return Zeta2PromptTemplate.estimateContextItemTokens(item)
  }

  fun estimateHistoryItemTokens(item: NesObservedEvents.UserEdited): Int {
    return Zeta2PromptTemplate.estimateHistoryItemTokens(item)
  }

  fun estimateHistorySectionOverheadTokens(): Int {
    return Zeta2PromptTemplate.estimateHistorySectionOverheadTokens()
  }

  suspend fun parseOutput(stream: Flow<String>, editableRegion: String): String {
    // All chunks are joined before the end marker is removed, so a marker split across chunks is
    // still matched; only one trailing occurrence is stripped.
    val rawOutput = stream.toList().joinToString("").removeSuffix(END_MARKER)
    return codec.applyMarkerSpan(editableRegion, rawOutput).replace(CURSOR_MARKER, "")
  }

  fun buildEditableFileSection(
    filepath: String,
    prefix: String,
    editableRegionPrefix: String,
    editableRegionSuffix: String,
  ): String {
    return buildString {
      append("<filename>")
      append(filepath).append('\n')
      append(prefix)
      // A newline is added only when a non-empty prefix lacks one, so the editable region starts
      // on its own line; an empty prefix adds nothing.
      if (prefix.isNotEmpty() && !prefix.endsWith('\n')) {
        append('\n')
      }
      // The cursor offset is measured in UTF-8 bytes, not characters
      append(
        codec.renderEditable(
          editableText = editableRegionPrefix + editableRegionSuffix,
          cursorOffset = editableRegionPrefix.toByteArray(Charsets.UTF_8).size,
        )
      )
      append("<[fim-middle]>")
    }
  }
}
