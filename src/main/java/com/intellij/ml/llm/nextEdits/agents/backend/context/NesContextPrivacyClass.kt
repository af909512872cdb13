/*
 * Serializable enum naming three privacy classes: project, ephemeral and sensitive.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.context

import kotlinx.serialization.Serializable
import org.jetbrains.annotations.ApiStatus

@Serializable
@ApiStatus.Internal
enum class NesContextPrivacyClass {
    PROJECT,
    EPHEMERAL,
    SENSITIVE,
}
