package com.intellij.internal.statistic.eventLog

import com.intellij.openapi.application.PathManager
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Stand-in for the host's usage statistics event log: each logged event is appended as one JSON
 * line to `<config>/event-log/events.log`, so later runs can read what earlier ones logged.
 */
object StatisticsEventLog {
  /** One logged event: its group and the group's version, the event id and the event's fields. */
  @Serializable
  data class LoggedEvent(val group: String, val version: Int, val event: String, val data: Map<String, String>)

  private val file: Path get() = Path.of(PathManager.getConfigPath(), "event-log", "events.log")

  @Synchronized
  fun log(group: EventLogGroup, eventId: String, data: Map<String, String>) {
    Files.createDirectories(file.parent)
    val line = Json.encodeToString(LoggedEvent.serializer(), LoggedEvent(group.id, group.version, eventId, data)) + "\n"
    Files.writeString(file, line, StandardOpenOption.CREATE, StandardOpenOption.APPEND)
  }

  /** Every event logged so far, oldest first. */
  @Synchronized
  fun loggedEvents(): List<LoggedEvent> =
    if (Files.isRegularFile(file)) Files.readAllLines(file).map { Json.decodeFromString(LoggedEvent.serializer(), it) } else emptyList()
}
