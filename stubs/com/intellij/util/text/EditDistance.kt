package com.intellij.util.text

/** Stand-in for the host's edit distance utilities. */
object EditDistance {
  /** Levenshtein distance between [s1] and [s2]. */
  @JvmStatic
  fun levenshtein(s1: CharSequence, s2: CharSequence, caseSensitive: Boolean): Int {
    fun same(a: Char, b: Char) = if (caseSensitive) a == b else a.equals(b, ignoreCase = true)
    var previous = IntArray(s2.length + 1) { it }
    for (i in 1..s1.length) {
      val current = IntArray(s2.length + 1)
      current[0] = i
      for (j in 1..s2.length) {
        current[j] = minOf(previous[j] + 1, current[j - 1] + 1, previous[j - 1] + if (same(s1[i - 1], s2[j - 1])) 0 else 1)
      }
      previous = current
    }
    return previous[s2.length]
  }
}
