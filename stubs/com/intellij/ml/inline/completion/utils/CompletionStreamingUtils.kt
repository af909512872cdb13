package com.intellij.ml.inline.completion.utils

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** Stand-in for the inline-completion streaming utilities. */
object CompletionStreamingUtils {
  /**
   * Re-chunks a text stream into lines: each piece ends with its `'\n'`, and a trailing partial
   * line comes last, so the pieces joined give back the concatenated input.
   */
  fun chunkLines(flow: Flow<String>): Flow<String> = flow {
    val pending = StringBuilder()
    flow.collect { chunk ->
      pending.append(chunk)
      var end = pending.indexOf("\n")
      while (end >= 0) {
        emit(pending.substring(0, end + 1))
        pending.delete(0, end + 1)
        end = pending.indexOf("\n")
      }
    }
    if (pending.isNotEmpty()) emit(pending.toString())
  }
}
