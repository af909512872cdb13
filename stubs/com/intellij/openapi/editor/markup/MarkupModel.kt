package com.intellij.openapi.editor.markup

/** Stand-in for the host's markup model: the highlighters attached to a document. */
interface MarkupModel
