package com.intellij.codeInsight.inline.completion.options

import com.intellij.openapi.options.Configurable

/** Stand-in for the host's inline completion settings page. */
class InlineCompletionConfigurable : Configurable
