package com.intellij.openapi.options

/** Stand-in for the host's settings page; the stand-in only tells pages apart. */
interface Configurable
