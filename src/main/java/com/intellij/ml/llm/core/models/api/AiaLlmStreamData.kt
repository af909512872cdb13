package com.intellij.ml.llm.core.models.api

import org.jetbrains.annotations.ApiStatus

/** One element of a streamed model response. */
@ApiStatus.Internal
sealed interface AiaLlmStreamData

/** A piece of generated text. */
@ApiStatus.Internal
data class AiaLlmStreamText(val content: String) : AiaLlmStreamData
