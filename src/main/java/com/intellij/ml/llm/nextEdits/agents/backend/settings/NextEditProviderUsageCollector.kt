/*
 * Reports which next-edit provider kind the user selected, as a counter event in the IDE usage
 * statistics. Callers pass a NextEditConfiguredProvider to logProviderSelected, which logs the
 * provider_selected event registered on GROUP.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.settings

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.intellij.ml.llm.nextEdits.common.settings.NextEditConfiguredProvider

object NextEditProviderUsageCollector : CounterUsagesCollector() {
  private val GROUP = EventLogGroup("ai.completion.provider.state", 3)

  /**
   * Records the selected enum constant under provider_kind.
   */
  private val PROVIDER_KIND = EventFields.Enum<NextEditConfiguredProvider>(
    "provider_kind",
    "Kind of the selected next edit provider",
  )

  private val PROVIDER_SELECTED = GROUP.registerEvent(
    "provider_selected",
    PROVIDER_KIND,
  )

  override fun getGroup(): EventLogGroup = GROUP

  /**
   * Each call logs one event; repeated calls for the same kind are each counted.
   */
  fun logProviderSelected(kind: NextEditConfiguredProvider) {
    PROVIDER_SELECTED.log(kind)
  }
}
