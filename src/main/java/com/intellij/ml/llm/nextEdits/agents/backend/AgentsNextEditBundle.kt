/*
 * Resolves localized messages by key from the messages.AgentsNextEditBundle resource bundle,
 * filling any given parameters into the message pattern.
 */
package com.intellij.ml.llm.nextEdits.agents.backend

import com.intellij.DynamicBundle
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.PropertyKey

@ApiStatus.Internal
object AgentsNextEditBundle {
  private const val BUNDLE: String = "messages.AgentsNextEditBundle"

  /**
   * Created once when the object initializes and shared by every call to message.
   */
  private val bundle: DynamicBundle = DynamicBundle(AgentsNextEditBundle::class.java, BUNDLE)

  @JvmStatic
  fun message(
    @PropertyKey(resourceBundle = BUNDLE) key: String,
    vararg params: Any,
  ): String = bundle.getMessage(key, *params)
}
