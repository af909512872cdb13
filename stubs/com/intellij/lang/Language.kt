package com.intellij.lang

import java.util.concurrent.ConcurrentHashMap

/** Stand-in for the host's language: one instance per [id], so languages compare by identity. */
open class Language protected constructor(val id: String) {
  override fun toString(): String = "Language: $id"

  companion object {
    private val registered = ConcurrentHashMap<String, Language>()

    /** The language with [id], created on first request. */
    @JvmStatic
    fun findOrCreate(id: String): Language = registered.computeIfAbsent(id) { Language(it) }
  }
}
