/*
 * Holds a secret field's text and whether the user has edited it.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.settings

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class SecretFieldState {
  var value: String = ""
  var isModified: Boolean = false
}
