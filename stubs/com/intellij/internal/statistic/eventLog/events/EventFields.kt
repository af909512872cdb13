package com.intellij.internal.statistic.eventLog.events

/** Stand-in for a usage statistics event field. */
abstract class EventField<T>(val name: String)

class EnumEventField<T : Enum<*>>(name: String) : EventField<T>(name)

/** Stand-in for a usage statistics event with one field; logging is a no-op. */
class EventId1<T>(val eventId: String, val field1: EventField<T>) {
  fun log(value1: T) {
  }
}

object EventFields {
  @Suppress("UNUSED_PARAMETER")
  inline fun <reified T : Enum<*>> Enum(name: String, description: String? = null): EnumEventField<T> = EnumEventField(name)
}
