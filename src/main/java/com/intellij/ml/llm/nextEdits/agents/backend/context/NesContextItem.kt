package com.intellij.ml.llm.nextEdits.agents.backend.context

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator
import org.jetbrains.annotations.ApiStatus

/**
 * One unit of semantic context produced by a collector. Code chunks are rendered by the prompt
 * templates as file entries (filepath plus content); diagnostics are rendered separately.
 *
 * Serialized polymorphically with a "kind" field holding the subtype's SerialName, so renaming
 * those breaks stored trajectory snapshots.
 */
@ApiStatus.Internal
@Serializable
@JsonClassDiscriminator("kind")
sealed interface NesContextItem {
  /**
   * Context that is a piece of text attributed to a file or another named source.
   */
  @Serializable
  sealed interface CodeChunk : NesContextItem {
    /**
     * The path shown for the entry in the prompt. For clipboard and lookup chunks it is a fixed
     * name, not a real file.
     */
    val filepath: String
    /**
     * Line ranges are not part of this interface, so code that takes any CodeChunk sees only the
     * path and the text.
     */
    val content: String
  }

  /**
   * A block of up to 200 lines around a recently visited place; lines are zero-based and inclusive.
   */
  @Serializable
  @SerialName("recent_file")
  data class RecentFileChunk(
    override val filepath: String,
    override val content: String,
    val startLine: Int,
    val endLine: Int,
  ) : CodeChunk

  /**
   * Text of the current file from before the recorded edits, cut around the caret line; built by
   * the prompt schema rather than by a collector.
   */
  @Serializable
  @SerialName("initial_file")
  data class InitialFileChunk(
    override val filepath: String,
    override val content: String,
  ) : CodeChunk

  /**
   * Lines around a recent editor or navigation location in another file.
   */
  @Serializable
  @SerialName("recent_location")
  data class RecentLocationChunk(
    override val filepath: String,
    override val content: String,
    val startLine: Int,
    val endLine: Int,
  ) : CodeChunk

  /**
   * Snippet around the declaration a symbol near the caret resolves to.
   */
  @Serializable
  @SerialName("definition")
  data class DefinitionChunk(
    override val filepath: String,
    override val content: String,
    val startLine: Int,
    val endLine: Int,
  ) : CodeChunk

  /**
   * Snippet around a usage, in another file, of a symbol near the caret.
   */
  @Serializable
  @SerialName("usage")
  data class UsageChunk(
    override val filepath: String,
    override val content: String,
    val startLine: Int,
    val endLine: Int,
  ) : CodeChunk

  /**
   * Text from the system clipboard; it has no file, so its path is the fixed name "clipboard".
   */
  @Serializable
  @SerialName("clipboard")
  data class ClipboardChunk(
    override val content: String,
  ) : CodeChunk {
    /**
     * A getter with no backing field, so it is not serialized. A decoded chunk reports the same
     * fixed name.
     */
    override val filepath: String
      get() = "clipboard"
  }

  /**
   * Items of the visible completion popup; its path is the fixed name "lookup".
   */
  @Serializable
  @SerialName("lookup")
  data class LookupChunk(
    override val content: String,
  ) : CodeChunk {
    /**
     * Like the clipboard path, this name is not part of the serialized form.
     */
    override val filepath: String
      get() = "lookup"
  }

  /**
   * Snippet supplied by a retrieval collector; line numbers are optional.
   */
  @Serializable
  @SerialName("retrieval")
  data class RetrievalChunk(
    override val filepath: String,
    override val content: String,
    val startLine: Int? = null,
    val endLine: Int? = null,
  ) : CodeChunk

  /**
   * A highlighted problem near the caret: zero-based line, its text, and the severity name
   * (e.g. "ERROR"), which may be missing.
   */
  @Serializable
  @SerialName("diagnostic")
  data class DiagnosticResult(
    val filepath: String,
    val lineNumber: Int,
    val message: String,
    val lineText: String,
    val severity: String? = null,
  ) : NesContextItem
}
