/*
 * Looks up the project's path provider and returns its path string for the request editor's
 * document, or null when the provider returns none.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.context.file

import com.intellij.ml.llm.nextEdits.backend.provider.agent.context.file.NextEditFilePathForDocumentProvider
import com.intellij.ml.llm.nextEdits.backend.provider.request.BackendNextEditRequest

fun lookupPathOrNull(request: BackendNextEditRequest): String? =
  NextEditFilePathForDocumentProvider.getInstance(request.project).getPathOrNull(request.editor.document)?.value
