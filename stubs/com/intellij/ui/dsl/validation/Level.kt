package com.intellij.ui.dsl.validation

/** Stand-in for the host's validation levels: an error keeps the settings from being applied. */
enum class Level { ERROR }
