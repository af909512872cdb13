/*
 * This is the contract for one provider's block on the next edit settings page. matches picks the
 * providers a section serves and addRows builds its rows into a Panel. The credential and
 * verification calls let the page save keys entered but not yet stored, and check a connection for
 * the chosen provider.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.settings

import com.intellij.ml.llm.nextEdits.common.settings.NextEditAvailableProvider
import com.intellij.ml.llm.nextEdits.common.settings.NextEditProviderConnectionStatus
import com.intellij.ui.dsl.builder.Panel
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
interface NextEditProviderSettingsSection {
  fun matches(provider: NextEditAvailableProvider): Boolean

  fun addRows(panel: Panel, context: NextEditProviderSettingsContext)

  fun hasPendingCredentials(): Boolean

  suspend fun persistAllPendingCredentials(context: NextEditProviderSettingsContext)

  suspend fun verifyConnection(
    context: NextEditProviderSettingsContext,
    provider: NextEditAvailableProvider,
  ): NextEditProviderConnectionStatus
}
