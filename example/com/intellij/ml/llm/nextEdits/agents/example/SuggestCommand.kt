package com.intellij.ml.llm.nextEdits.agents.example

import com.intellij.ml.llm.nextEdits.backend.diagnostics.NextEditNetworkDetails
import com.intellij.ml.llm.nextEdits.backend.diagnostics.NextEditProviderConnectionFailure
import com.intellij.ml.llm.nextEdits.backend.diagnostics.NextEditProviderReporter
import com.intellij.ml.llm.nextEdits.backend.provider.agent.NesAgentSelector
import com.intellij.ml.llm.nextEdits.backend.provider.agent.NextEditAgentClientSupportResult
import com.intellij.ml.llm.nextEdits.backend.provider.request.BackendNextEditRequest
import com.intellij.ml.llm.nextEdits.common.NextEditTriggerReason
import com.intellij.ml.llm.nextEdits.common.provider.NextEditProposal
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiManager
import java.nio.file.Path
import kotlin.time.Duration
import kotlinx.coroutines.runBlocking

/**
 * Asks the selected provider for a next edit at `<line>:<column>` (both 1-based) of a project file,
 * as the IDE does when the user types there, and describes the proposal or why there is none.
 */
internal fun suggest(project: Project, providerId: String, arguments: List<String>): String {
  val (path, position) = arguments
  val trigger = arguments.getOrNull(2)?.let(NextEditTriggerReason::valueOf) ?: NextEditTriggerReason.TYPING
  val file = LocalFileSystem.getInstance().findFileByPath(Path.of(project.basePath!!).resolve(path).toString())
    ?: return "No file $path"
  val document = FileDocumentManager.getInstance().getDocument(file)!!
  val (line, column) = position.split(':').map(String::toInt)
  val caretOffset = document.getLineStartOffset(line - 1) + column - 1
  val psiFile = PsiManager.getInstance(project).findFile(file)!!
  val editor = EditorFactory.getInstance().createEditor(document, project)
  val request = BackendNextEditRequest(project, editor, psiFile, caretOffset, trigger, psiFile.language)

  val reporter = PrintingReporter()
  val proposal = runBlocking {
    val client = NesAgentSelector.findClient(project, reporter, providerId) ?: return@runBlocking "No client for provider $providerId"
    val support = client.supports(request)
    if (support is NextEditAgentClientSupportResult.Unsupported) return@runBlocking "Not supported here: ${support.reason}"
    try {
      client.getProposal(request, reporter)?.let(::describe)
    }
    catch (e: Exception) {
      "Provider error: ${e::class.simpleName}: ${e.message}"
    } ?: if (reporter.failed) "No proposal: provider error" else "No proposal"
  }
  return reporter.events.joinToString("") { "$it\n" } + proposal
}

private fun describe(proposal: NextEditProposal): String = when (proposal) {
  is NextEditProposal.Rewrite -> buildString {
    val lines = proposal.before.lines().size
    appendLine("Proposal for ${proposal.filepath}, lines ${proposal.startLine + 1}-${proposal.startLine + lines}")
    appendLine("--- before"); appendLine(proposal.before.trimEnd('\n'))
    appendLine("+++ after"); append(proposal.after.trimEnd('\n'))
  }
}

/** Collects the request's events as lines, in the order they arrive. */
private class PrintingReporter : NextEditProviderReporter {
  val events: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
  @Volatile var failed = false

  override fun onModelCalled() { events += "model called" }
  override fun onProviderConnectionSucceeded() { events += "provider connection succeeded" }
  override fun onProviderConnectionFailed(failure: NextEditProviderConnectionFailure) {
    failed = true
    events += "provider connection failed: ${failure.state}: ${failure.message}"
  }
  override fun addTransportRoundTripTime(duration: Duration) {}
  override fun setTransportTtfbTime(duration: Duration) {}
  override fun setModelStopReason(reason: String) { events += "model stop reason: $reason" }
  override fun onModelCallFinished(roundTripMillis: Long, ttfbMillis: Long?, networkDetails: NextEditNetworkDetails?) {
    events += "model call finished: ${networkDetails?.host}${networkDetails?.path} in $roundTripMillis ms"
  }
  override fun onClientResponse(response: String) { events += "model response:\n$response" }
  override fun setProcessedResponseSize(size: Int) { events += "processed response size: $size" }
  override fun setEditableRegion(startOffset: Int, endOffset: Int) { events += "editable region: $startOffset-$endOffset" }
}
