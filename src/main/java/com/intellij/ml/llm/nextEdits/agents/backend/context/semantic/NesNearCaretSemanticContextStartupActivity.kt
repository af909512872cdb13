/*
 * Looks up the project's near-caret semantic context service as a project startup activity,
 * without keeping a reference to it.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.context.semantic

import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity

internal class NesNearCaretSemanticContextStartupActivity : ProjectActivity {
    override suspend fun execute(project: Project) {
        // The returned instance is discarded, so only the act of looking it up matters here.
        NesNearCaretSemanticContextService.getInstance(project)
    }
}
