package com.intellij.diff.tools.util.text

/** Stand-in for the diff line offsets: lines of a text split on `'\n'` only. */
interface LineOffsets {
  val lineCount: Int

  fun getLineStart(line: Int): Int
}

object LineOffsetsUtil {
  /** N newlines give N + 1 lines; line i starts after the i-th `'\n'`. */
  @JvmStatic
  fun create(text: CharSequence): LineOffsets {
    val starts = intArrayOf(0) + text.indices.filter { text[it] == '\n' }.map { it + 1 }
    return object : LineOffsets {
      override val lineCount: Int get() = starts.size

      override fun getLineStart(line: Int): Int = starts[line]
    }
  }
}
