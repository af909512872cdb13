/*
 * Pairs an icon with a localized message that shows a model's status.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.settings

import org.jetbrains.annotations.Nls
import javax.swing.Icon

internal data class OpenAiModelStatus(
  val icon: Icon,
  @Nls val message: String,
)
