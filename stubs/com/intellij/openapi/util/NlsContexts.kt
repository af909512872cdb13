package com.intellij.openapi.util

/** Stand-in for the host's markers of user-visible text kinds. */
interface NlsContexts {
  @Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.TYPE)
  annotation class DetailedDescription
}
