/*
 * A predicate on file changes with a readable description; `all` returns a new list each call,
 * with the size filter before the import filter.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.context.temporal

import com.intellij.lang.Language
import com.intellij.ml.llm.nextEdits.backend.provider.agent.context.NextEditFileChange
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
interface NextEditFileChangeFilter {
    val description: String

    suspend fun accepts(language: Language, change: NextEditFileChange): Boolean

    companion object {
        val all: List<NextEditFileChangeFilter>
            get() = listOf(TooLargeFileChangeFilter, ChangesOnlyImportStatementsFilter)
    }
}
