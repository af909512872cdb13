package com.intellij.openapi.project

/** Stand-in for the host's indexing-state service; the stand-in is never indexing ("dumb"). */
class DumbService private constructor() {
  /** Runs [runnable] now, since indexes are always ready. */
  fun runWhenSmart(runnable: Runnable) = runnable.run()

  companion object {
    private val instance = DumbService()

    @JvmStatic
    fun isDumb(project: Project): Boolean = false

    @JvmStatic
    fun getInstance(project: Project): DumbService = instance
  }
}
