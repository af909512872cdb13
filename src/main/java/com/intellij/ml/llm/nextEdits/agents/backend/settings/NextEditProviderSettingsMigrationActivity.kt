/*
 * On project startup, this builds a ThirdPartyCompletionSettingsMigration over the shared settings
 * manager and calls migrateIfNeeded, so every project open triggers that call.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.settings

import com.intellij.ml.llm.nextEdits.agents.backend.settings.migration.ThirdPartyCompletionSettingsMigration
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity

internal class NextEditProviderSettingsMigrationActivity : ProjectActivity {
  override suspend fun execute(project: Project) {
    ThirdPartyCompletionSettingsMigration(NextEditProviderSettingsManager.getInstance()).migrateIfNeeded()
  }
}
