package com.intellij.util.text

/** Stand-in for the host's string utility: null for an empty string (or, with [nullizeSpaces], a blank one). */
fun String?.nullize(nullizeSpaces: Boolean = false): String? =
  if (this == null || isEmpty() || nullizeSpaces && isBlank()) null else this
