package com.intellij.util

/** Stand-in for the host's lazy search result. */
interface Query<T> {
  /** Passes each result to [consumer] until it returns false; returns false if it stopped early. */
  fun forEach(consumer: Processor<in T>): Boolean
}
