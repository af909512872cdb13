/*
 * Holds a half-open span of offsets, checked on creation to be ordered and non-negative.
 */
package com.intellij.openapi.util

/** Stand-in for the host's text range: a half-open `[startOffset, endOffset)` span of offsets. */
class TextRange(val startOffset: Int, val endOffset: Int) {
  init {
    require(startOffset in 0..endOffset) { "Invalid range specified: ($startOffset, $endOffset)" }
  }

  val isEmpty: Boolean get() = startOffset >= endOffset

  fun shiftRight(delta: Int): TextRange = TextRange(startOffset + delta, endOffset + delta)

  override fun equals(other: Any?): Boolean =
    other is TextRange && other.startOffset == startOffset && other.endOffset == endOffset

  override fun hashCode(): Int = 31 * startOffset + endOffset

  override fun toString(): String = "($startOffset,$endOffset)"

  companion object {
    @JvmField
    val EMPTY_RANGE: TextRange = TextRange(0, 0)
  }
}
