package com.intellij.ml.llm.nextEdits.backend.provider.agent.context

import com.intellij.ml.llm.nextEdits.backend.provider.agent.context.file.NextEditFilePath
import com.intellij.ml.llm.nextEdits.common.diff.Hunk
import org.jetbrains.annotations.ApiStatus

/**
 * One hunk of a recorded edit, in 1-based file lines. [sequence] orders edits across files; it is
 * null when the edit was recorded without one.
 */
@ApiStatus.Internal
data class NextEditFileChange(val path: NextEditFilePath, val hunk: Hunk, val timestamp: Long, val sequence: Long?)
