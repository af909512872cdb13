package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.ex.MarkupModelImpl
import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.project.Project
import java.util.Collections
import java.util.WeakHashMap

/** Stand-in for the host's per-document markup models (one per document, shared across projects). */
object DocumentMarkupModel {
  private val models = Collections.synchronizedMap(WeakHashMap<Document, MarkupModel>())

  /** The document's markup model; a new one is made only when [create] is true. */
  @JvmStatic
  fun forDocument(document: Document, project: Project?, create: Boolean): MarkupModel? =
    if (create) models.getOrPut(document) { MarkupModelImpl() } else models[document]
}
