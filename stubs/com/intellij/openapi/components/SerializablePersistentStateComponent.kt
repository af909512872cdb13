package com.intellij.openapi.components

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReference

/**
 * Stand-in for the host's persistent state holder. The state `T` is an immutable kotlinx
 * `@Serializable` value; when the container creates the component it loads the state from the JSON
 * file of the component's `@State` storage, and every [loadState]/[updateState] writes it back.
 */
abstract class SerializablePersistentStateComponent<T : Any>(initialState: T) {
  private val current = AtomicReference(initialState)

  @Volatile
  private var storageFile: Path? = null

  val state: T get() = current.get()

  open fun loadState(state: T) {
    current.set(state)
    save()
  }

  /** Replaces the state with [updateFunction] applied to it (retried if another update races) and saves it. */
  fun updateState(updateFunction: (T) -> T): T {
    val updated = current.updateAndGet(updateFunction)
    save()
    return updated
  }

  @Suppress("UNCHECKED_CAST")
  private val stateSerializer: KSerializer<T> get() = serializer(current.get().javaClass) as KSerializer<T>

  /** Loads the state from [file] if it exists, then keeps [file] as the place to save to. */
  internal fun attachStorage(file: Path) {
    if (Files.isRegularFile(file)) {
      current.set(json.decodeFromString(stateSerializer, Files.readString(file)))
    }
    storageFile = file
  }

  /**
   * Writes the file on every change, while the platform saves component state later, when its
   * stores are saved.
   */
  private fun save() {
    val file = storageFile ?: return
    synchronized(this) {
      Files.createDirectories(file.parent)
      Files.writeString(file, json.encodeToString(stateSerializer, current.get()))
    }
  }

  private companion object {
    val json = Json { ignoreUnknownKeys = true; prettyPrint = true }
  }
}
