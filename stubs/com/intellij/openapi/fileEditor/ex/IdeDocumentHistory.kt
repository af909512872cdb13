package com.intellij.openapi.fileEditor.ex

import com.intellij.openapi.fileEditor.impl.IdeDocumentHistoryImpl.PlaceInfo
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** Stand-in for the host's per-project navigation history: places navigated forward and back, and edit places. */
class IdeDocumentHistory private constructor() {
  val forwardPlaces: MutableList<PlaceInfo> = CopyOnWriteArrayList()

  val backPlaces: MutableList<PlaceInfo> = CopyOnWriteArrayList()

  val changePlaces: MutableList<PlaceInfo> = CopyOnWriteArrayList()

  companion object {
    private val histories = ConcurrentHashMap<Project, IdeDocumentHistory>()

    @JvmStatic
    fun getInstance(project: Project): IdeDocumentHistory = histories.computeIfAbsent(project) { IdeDocumentHistory() }
  }
}
