/*
 * Turns the latest recorded file changes into user-edit history events, each carrying its hunk as
 * a git-style diff plus inclusive source and target line ranges.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.context.temporal

import com.intellij.ml.llm.nextEdits.agents.backend.context.NesObservedEvents
import com.intellij.ml.llm.nextEdits.backend.provider.agent.context.NextEditFileChange
import com.intellij.ml.llm.nextEdits.common.diff.toGitDiffString

/**
 * Rendering-only view over recent file changes.
 */
internal data class NesRecentFileChangesSnapshot(
  val changes: List<NextEditFileChange>,
) {
  fun toHistory(limit: Int, resolution: NesObservedEvents.UserEditResolution): List<NesObservedEvents.UserEdited> {
    if (limit == 0) return emptyList()
    // Order is preserved, oldest kept change first. End lines are start plus length minus one:
    // sourceStart 10 with sourceLength 3 ends at 12.
    return changes.takeLast(limit).map { change ->
      NesObservedEvents.UserEdited(
        change.path.value,
        toGitDiffString(change.hunk),
        change.timestamp,
        change.hunk.sourceStart,
        change.hunk.sourceStart + change.hunk.sourceLength - 1,
        change.hunk.targetStart,
        change.hunk.targetStart + change.hunk.targetLength - 1,
        resolution,
        change.sequence,
      )
    }
  }
}
