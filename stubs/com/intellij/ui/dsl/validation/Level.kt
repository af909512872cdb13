package com.intellij.ui.dsl.validation

/** Stand-in for the host's validation levels: an error blocks applying, a warning only shows. */
enum class Level { ERROR, WARNING }
