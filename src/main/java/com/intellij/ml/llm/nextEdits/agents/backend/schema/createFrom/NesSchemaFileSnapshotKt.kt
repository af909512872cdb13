/*
 * Builds a NesSchemaFileSnapshot for the file open in a next-edit request's editor. Path lookup
 * and excerpt building can each yield null, which ends the call with null; otherwise the editable
 * bounds go to the reporter before the document text is split around the caret into prefix,
 * editable prefix, editable suffix and suffix. Offsets come from the excerpt, while line numbers
 * and the line count are read from the same document, so both describe one document state.
 */
@file:JvmName("NesSchemaFileSnapshotKt")

package com.intellij.ml.llm.nextEdits.agents.backend.schema.createFrom

import com.intellij.ml.llm.nextEdits.agents.backend.context.file.buildExcerpt
import com.intellij.ml.llm.nextEdits.agents.backend.context.file.fillExcerpt
import com.intellij.ml.llm.nextEdits.agents.backend.context.file.lookupPathOrNull
import com.intellij.ml.llm.nextEdits.backend.diagnostics.BackendNextEditDiagnosticsLogger
import com.intellij.ml.llm.nextEdits.backend.diagnostics.NextEditProviderReporter
import com.intellij.ml.llm.nextEdits.backend.provider.request.BackendNextEditRequest
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.fileLogger
import org.jetbrains.annotations.ApiStatus

private val LOG = BackendNextEditDiagnosticsLogger(fileLogger())

@ApiStatus.Internal
fun collectSchemaFileSnapshot(
  request: BackendNextEditRequest,
  reporter: NextEditProviderReporter,
  excerptSpec: NesSchemaExcerptSpec,
): NesSchemaFileSnapshot? {
  // A file with no resolvable path yields no snapshot, and the reporter is left untouched.
  val filepath = lookupPathOrNull(request) ?: return null
  val document = request.editor.document
  val excerpt = document.buildExcerpt(
    editableRegionSelectionStrategy = excerptSpec.editableRegionSelectionStrategy,
    contextSelectionStrategy = excerptSpec.contextSelectionStrategy,
    currentLineLengthLimit = excerptSpec.currentLineLengthLimit,
    caretOffset = request.caretOffset,
  ) ?: return null

  // Reached only after both lookups succeeded, so a null result never leaves an editable region
  // recorded on the reporter.
  reporter.setEditableRegion(excerpt.editableStartOffset, excerpt.editableEndOffset)

  val fileForContext = document.fillExcerpt(excerpt, request.caretOffset)
  debugLog {
    "Schema file snapshot collected: " +
    "filepath=$filepath, " +
    "contextLines=${document.getLineNumber(excerpt.contextStartOffset) + 1}:${document.getLineNumber(excerpt.contextEndOffset) + 1}, " +
    "editableLines=${document.getLineNumber(excerpt.editableStartOffset) + 1}:${document.getLineNumber(excerpt.editableEndOffset) + 1}, " +
    "contextOffsets=${excerpt.contextStartOffset}:${excerpt.contextEndOffset}, " +
    "editableOffsets=${excerpt.editableStartOffset}:${excerpt.editableEndOffset}, " +
    "segmentLengths=prefix=${fileForContext.prefix.length}, editablePrefix=${fileForContext.editablePrefix.length}, editableSuffix=${fileForContext.editableSuffix.length}, suffix=${fileForContext.suffix.length}"
  }

  return NesSchemaFileSnapshot(
    filepath = filepath,
    contextStartOffset = excerpt.contextStartOffset,
    editableStartOffset = excerpt.editableStartOffset,
    editableEndOffset = excerpt.editableEndOffset,
    contextEndOffset = excerpt.contextEndOffset,
    originalLineCount = document.lineCount,
    prefix = fileForContext.prefix,
    editableRegionPrefix = fileForContext.editablePrefix,
    editableRegionSuffix = fileForContext.editableSuffix,
    suffix = fileForContext.suffix,
    editableRegionStartLineNumber = document.getLineNumber(excerpt.editableStartOffset),
    editableRegionEndLineNumber = document.getLineNumber(excerpt.editableEndOffset),
    contextStartLineNumber = document.getLineNumber(excerpt.contextStartOffset),
    contextEndLineNumber = document.getLineNumber(excerpt.contextEndOffset),
  )
}

/**
 * The message lambda is evaluated only when an Application exists, so without one nothing is built
 * or logged.
 */
private fun debugLog(message: () -> String) {
  if (ApplicationManager.getApplication() != null) {
    LOG.debug(message())
  }
}
