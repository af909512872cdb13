/*
 * Accepts a change only if its hunk's source and target lengths sum to less than 80, so 50 plus 30
 * is rejected.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.context.temporal

import com.intellij.lang.Language
import com.intellij.ml.llm.nextEdits.backend.provider.agent.context.NextEditFileChange

internal object TooLargeFileChangeFilter : NextEditFileChangeFilter {
    override val description: String
        get() = "Change is too large for the context"

    override suspend fun accepts(language: Language, change: NextEditFileChange): Boolean {
        return change.hunk.sourceLength + change.hunk.targetLength < 80
    }
}
