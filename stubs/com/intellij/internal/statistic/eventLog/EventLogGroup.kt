package com.intellij.internal.statistic.eventLog

import com.intellij.internal.statistic.eventLog.events.EventField
import com.intellij.internal.statistic.eventLog.events.EventId1

/** Stand-in for a usage statistics group: its events go to the [StatisticsEventLog]. */
class EventLogGroup(val id: String, val version: Int) {
  fun <T> registerEvent(eventId: String, eventField1: EventField<T>): EventId1<T> = EventId1(this, eventId, eventField1)
}
