package com.intellij.lang.annotation

/** Stand-in for the host's highlight severity, ordered by [myVal]. */
class HighlightSeverity(@JvmField val myName: String, @JvmField val myVal: Int) : Comparable<HighlightSeverity> {
  override fun compareTo(other: HighlightSeverity): Int = myVal.compareTo(other.myVal)

  override fun toString(): String = myName

  companion object {
    @JvmField val ERROR = HighlightSeverity("ERROR", 400)
  }
}
