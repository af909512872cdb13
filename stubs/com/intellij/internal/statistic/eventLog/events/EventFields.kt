package com.intellij.internal.statistic.eventLog.events

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.StatisticsEventLog

/** Stand-in for a usage statistics event field; a value is logged as its string form (an enum constant's name). */
abstract class EventField<T>(val name: String)

class EnumEventField<T : Enum<*>>(name: String) : EventField<T>(name)

/** Stand-in for a usage statistics event with one field; each [log] call records one event. */
class EventId1<T>(val group: EventLogGroup, val eventId: String, val field1: EventField<T>) {
  fun log(value1: T) {
    StatisticsEventLog.log(group, eventId, mapOf(field1.name to value1.toString()))
  }
}

object EventFields {
  @Suppress("UNUSED_PARAMETER")
  inline fun <reified T : Enum<*>> Enum(name: String, description: String? = null): EnumEventField<T> = EnumEventField(name)
}
