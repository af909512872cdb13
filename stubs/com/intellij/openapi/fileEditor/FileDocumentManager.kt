package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap

/** Stand-in for the host's file-to-document map: one document per file, loaded from disk on first request. */
class FileDocumentManager private constructor() {
  private val documents = ConcurrentHashMap<VirtualFile, Document>()
  private val files = ConcurrentHashMap<Document, VirtualFile>()

  /** The document of [file], or null for a folder or a missing file. */
  fun getDocument(file: VirtualFile): Document? = documents[file]
    ?: if (Files.isRegularFile(file.toNioPath())) openDocument(file, Files.readString(file.toNioPath())) else null

  /**
   * The document of [file], opened with [text] instead of the content on disk when it is not open
   * yet, as a document loaded before the file last changed; an open document is returned as it is.
   */
  fun openDocument(file: VirtualFile, text: CharSequence): Document =
    documents.computeIfAbsent(file) { DocumentImpl(text).also { doc -> files[doc] = it } }

  fun getFile(document: Document): VirtualFile? = files[document]

  companion object {
    private val instance = FileDocumentManager()

    @JvmStatic
    fun getInstance(): FileDocumentManager = instance
  }
}
