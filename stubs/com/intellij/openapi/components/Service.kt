package com.intellij.openapi.components

/** Stand-in for the host's light-service marker. */
@Target(AnnotationTarget.CLASS)
annotation class Service(vararg val value: Level) {
  enum class Level { APP, PROJECT }
}
