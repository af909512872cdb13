package com.intellij.internal.statistic.service.fus.collectors

import com.intellij.internal.statistic.eventLog.EventLogGroup

/** Stand-in for a usage statistics counter collector. */
abstract class CounterUsagesCollector {
  open fun getGroup(): EventLogGroup? = null
}
