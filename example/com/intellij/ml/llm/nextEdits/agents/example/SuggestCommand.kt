package com.intellij.ml.llm.nextEdits.agents.example

import com.intellij.codeInsight.lookup.Lookup
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.ml.llm.nextEdits.backend.diagnostics.NextEditNetworkDetails
import com.intellij.ml.llm.nextEdits.backend.diagnostics.NextEditProviderConnectionFailure
import com.intellij.ml.llm.nextEdits.backend.diagnostics.NextEditProviderReporter
import com.intellij.ml.llm.nextEdits.backend.diagnostics.NextEditSemanticContextCollectionReport
import com.intellij.ml.llm.nextEdits.backend.provider.agent.NesAgentSelector
import com.intellij.ml.llm.nextEdits.backend.provider.agent.NextEditAgentClientSupportResult
import com.intellij.ml.llm.nextEdits.backend.provider.request.BackendNextEditRequest
import com.intellij.ml.llm.nextEdits.common.NextEditTriggerReason
import com.intellij.ml.llm.nextEdits.common.provider.NextEditProposal
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import java.awt.datatransfer.StringSelection
import java.nio.file.Files
import java.nio.file.Path
import kotlin.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/** The pause after the user's last action before the IDE asks for a next edit. */
private const val TYPING_PAUSE_MS = 500L

/**
 * Asks the selected provider for a next edit at `<line>:<column>` (both 1-based) of a project file,
 * as the IDE does when the user types there, and describes the proposal or why there is none.
 * Options give what the IDE would know of the user's activity: `--before <file>` an older version
 * of the file (its document opens with that text, unless already open, and the edit to the current
 * text goes through the document), `--visited <file>:<line>` places visited before (repeatable),
 * `--clipboard <text>` the clipboard, `--lookup <item>,<item>` the items of the completion popup
 * shown at the caret.
 */
internal fun suggest(project: Project, providerId: String, arguments: List<String>): String {
  val options = arguments.options()
  // Throws unless the file and the position are given.
  val (path, position) = options.positional
  // An optional third positional argument must be the exact name of a NextEditTriggerReason.
  // Without it, the trigger is TYPING.
  val trigger = options.positional.getOrNull(2)?.let(NextEditTriggerReason::valueOf) ?: NextEditTriggerReason.TYPING
  val file = findProjectFile(project, path) ?: return "No file $path"
  // The document opens with the older text, so that the edit since then reaches the history as a change.
  val before = options["--before"].lastOrNull()?.let { FileDocumentManager.getInstance().openDocument(file, Files.readString(Path.of(it))) }
  // Each visit opens an editor with its caret at the start of the 1-based line, in the order
  // given. The path is split at the last ':', so only the line number follows it.
  for (place in options["--visited"]) {
    val visitedFile = findProjectFile(project, place.substringBeforeLast(':')) ?: return "No file $place"
    // Assumes every project file found here has a document.
    val visitedDocument = FileDocumentManager.getInstance().getDocument(visitedFile)!!
    val line = place.substringAfterLast(':').toInt()
    EditorFactory.getInstance().createEditor(visitedDocument, project).caretModel.moveToOffset(visitedDocument.getLineStartOffset(line - 1))
  }
  // For --clipboard, --before and --lookup, only the last value counts.
  options["--clipboard"].lastOrNull()?.let { CopyPasteManager.getInstance().setContents(StringSelection(it)) }
  // Returns the document opened with the older text when --before was given.
  val document = FileDocumentManager.getInstance().getDocument(file)!!
  val editor = EditorFactory.getInstance().createEditor(document, project)
  // One replacement turns the older text into the file's current text, after the editor exists.
  if (before != null) replaceWithFileText(before, Files.readString(file.toNioPath()))
  // Items are split at every ','. For example, `a,,b` gives three items, one of them empty.
  options["--lookup"].lastOrNull()?.let { LookupManager.setActiveLookup(editor, PopupLookup(it.split(',').map(::LookupElement))) }
  val (line, column) = position.split(':').map(String::toInt)
  // Line and column are 1-based. For example, 3:5 is four characters past the start of the third
  // line. The column is not checked against the line's length.
  val caretOffset = document.getLineStartOffset(line - 1) + column - 1
  editor.caretModel.moveToOffset(caretOffset)
  // Lets the typing pause pass before the request, as it would after real typing.
  Thread.sleep(TYPING_PAUSE_MS)
  val psiFile = PsiManager.getInstance(project).findFile(file)!!
  val request = BackendNextEditRequest(project, editor, psiFile, caretOffset, trigger, psiFile.language)

  val reporter = PrintingReporter()
  // The IDE asks off the UI thread, so context collectors run in parallel.
  val proposal = runBlocking(Dispatchers.Default) {
    // Each early result is a message string, so all outcomes print the same way.
    val client = NesAgentSelector.findClient(project, reporter, providerId) ?: return@runBlocking "No client for provider $providerId"
    val support = client.supports(request)
    if (support is NextEditAgentClientSupportResult.Unsupported) return@runBlocking "Not supported here: ${support.reason}"
    try {
      // Any Exception thrown while asking becomes a message line instead of ending the command.
      client.getProposal(request, reporter)?.let(::describe)
    }
    catch (e: Exception) {
      "Provider error: ${e::class.simpleName}: ${e.message}"
    } ?: if (reporter.failed) "No proposal: provider error" else "No proposal"
  }
  // Events come first, one per line, then the outcome.
  return reporter.events.joinToString("") { "$it\n" } + proposal
}

/**
 * The path is resolved against the project's base path. Path.resolve returns an absolute path
 * unchanged.
 */
private fun findProjectFile(project: Project, path: String): VirtualFile? =
  LocalFileSystem.getInstance().findFileByPath(Path.of(project.basePath!!).resolve(path).toString())

/** Replaces the part of [document] that differs from [text], as the user's edit would. */
private fun replaceWithFileText(document: Document, text: String) {
  val old = document.text
  if (old == text) return
  // Example: old `abcXdef`, new `abcYYdef`. The prefix is 3.
  val prefix = old.commonPrefixWith(text).length
  // Measured on what is left after the prefix, so prefix and suffix never overlap. Example: `def`
  // gives 3, so [3, 4) is replaced with `YY`. For old `aa` and new `aaa`, the prefix is 2, the
  // suffix is 0, and `a` is inserted at 2.
  val suffix = old.substring(prefix).commonSuffixWith(text.substring(prefix)).length
  document.replaceString(prefix, old.length - suffix, text.substring(prefix, text.length - suffix))
}

/** The positional arguments, and the values of each `--name value` option, in order. */
private class SuggestOptions(val positional: List<String>, private val values: Map<String, List<String>>) {
  /**
   * An option that was never given yields an empty list.
   */
  operator fun get(name: String): List<String> = values[name].orEmpty()
}

private fun List<String>.options(): SuggestOptions {
  val positional = mutableListOf<String>()
  val values = mutableMapOf<String, MutableList<String>>()
  var i = 0
  while (i < size) {
    val argument = this[i++]
    // Every `--` argument takes the next argument as its value and throws if it is last. Names no
    // one asks for are kept but never read.
    if (argument.startsWith("--")) values.getOrPut(argument) { mutableListOf() } += this[i++]
    else positional += argument
  }
  return SuggestOptions(positional, values)
}

/** A completion popup showing [items], the first one selected. */
private class PopupLookup(override val items: List<LookupElement>) : Lookup {
  /**
   * With no items, nothing is selected.
   */
  override val currentItem: LookupElement? get() = items.firstOrNull()
}

private fun describe(proposal: NextEditProposal): String = when (proposal) {
  is NextEditProposal.Rewrite -> buildString {
    // startLine is 0-based and printed 1-based. The range spans as many lines as lines() finds in
    // the old text.
    val lines = proposal.before.lines().size
    appendLine("Proposal for ${proposal.filepath}, lines ${proposal.startLine + 1}-${proposal.startLine + lines}")
    // Trailing newlines are trimmed so that appendLine ends each block exactly once.
    appendLine("--- before"); appendLine(proposal.before.trimEnd('\n'))
    appendLine("+++ after"); append(proposal.after.trimEnd('\n'))
  }
}

/** Collects the request's events as lines, in the order they arrive. */
private class PrintingReporter : NextEditProviderReporter {
  /**
   * The provider may report from Dispatchers.Default threads, hence the synchronized list and the
   * volatile flag.
   */
  val events: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
  @Volatile var failed = false

  override fun onModelCalled() { events += "model called" }
  override fun onProviderConnectionSucceeded() { events += "provider connection succeeded" }
  override fun onProviderConnectionFailed(failure: NextEditProviderConnectionFailure) {
    failed = true
    events += "provider connection failed: ${failure.state}: ${failure.message}"
  }
  /**
   * Transport timings are not printed.
   */
  override fun addTransportRoundTripTime(duration: Duration) {}
  override fun setTransportTtfbTime(duration: Duration) {}
  override fun setModelStopReason(reason: String) { events += "model stop reason: $reason" }
  override fun onModelCallFinished(roundTripMillis: Long, ttfbMillis: Long?, networkDetails: NextEditNetworkDetails?) {
    // Without network details, the call is shown as "stream".
    events += "model call finished: ${networkDetails?.let { it.host + it.path } ?: "stream"} in $roundTripMillis ms"
  }
  override fun onClientResponse(response: String) { events += "model response:\n$response" }
  override fun setProcessedResponseSize(size: Int) { events += "processed response size: $size" }
  override fun setEditableRegion(startOffset: Int, endOffset: Int) { events += "editable region: $startOffset-$endOffset" }
  override fun setSemanticContextCollectionReport(report: NextEditSemanticContextCollectionReport) {
    events += "semantic context collected in ${report.totalElapsedMs} ms, within timeout: ${report.completedWithinTimeout}" +
      report.collectors.joinToString("") {
        "\n  ${it.collectorId}: ${it.status}, ${it.itemCount}/${it.requestedItems} items in ${it.elapsedMs} ms" + it.errorClass.orEmpty().let { e -> if (e.isEmpty()) "" else " ($e)" }
      }
  }
}
