/*
 * Drops a file change whose non-blank added and deleted lines are all import statements, so edit
 * history keeps only edits with other content. The check is skipped, and every change accepted,
 * when the registry flag is off.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.context.temporal

import com.intellij.lang.Language
import com.intellij.ml.llm.nextEdits.backend.language.NextEditImportStatementDetector
import com.intellij.ml.llm.nextEdits.backend.provider.agent.context.NextEditFileChange
import com.intellij.ml.llm.nextEdits.common.diff.Change
import com.intellij.openapi.util.registry.Registry

internal object ChangesOnlyImportStatementsFilter : NextEditFileChangeFilter {
    override val description: String
        get() = "Changes only import statements"

    override suspend fun accepts(language: Language, change: NextEditFileChange): Boolean {
        if (!Registry.`is`("llm.nextEdit.filter.import.statement.changes.in.history")) {
            return true
        }

        val detector = NextEditImportStatementDetector.getOrDefault(language)
        var seenImportChange = false
        change.hunk.changes.forEach { lineChange ->
            if (lineChange.type != Change.Type.Deletion && lineChange.type != Change.Type.Addition) return@forEach
            if (lineChange.content.isBlank()) return@forEach
            if (detector.isImportStatement(lineChange.content)) {
                seenImportChange = true
                return@forEach
            }
            // A non-blank added or deleted line that is not an import accepts the change at once;
            // one import plus one body edit is kept.
            return true
        }
        // Reached only when such lines were imports or blank; a hunk with no added or deleted
        // lines is accepted.
        return !seenImportChange
    }
}
