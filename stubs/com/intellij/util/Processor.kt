package com.intellij.util

/** Stand-in for the host's visitor callback: returns false to stop the iteration. */
fun interface Processor<T> {
  fun process(t: T): Boolean
}
