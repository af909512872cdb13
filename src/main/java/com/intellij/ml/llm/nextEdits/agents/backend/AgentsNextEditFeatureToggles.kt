/*
 * Reads on/off switches and timeouts for next-edit features from the IDE registry, with every
 * switch off and each timeout falling back to a fixed default when its key is unset.
 */
package com.intellij.ml.llm.nextEdits.agents.backend

import com.intellij.openapi.util.registry.Registry
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
object AgentsNextEditFeatureToggles {
  object Mercury {
    fun isEnabled(): Boolean = Registry.`is`("llm.nextEdit.mercury.enabled", false)
  }

  object Mistral {
    fun isEnabled(): Boolean = Registry.`is`("llm.nextEdit.mistral.enabled", false)
  }

  object DeepSeek {
    fun isEnabled(): Boolean = Registry.`is`("llm.nextEdit.deepseek.enabled", false)
  }

  object Context {
    /**
     * These are getters, not stored values, so each access re-reads the registry and picks up
     * changes made at runtime.
     */
    val additionalFragmentsEnabled: Boolean get() = Registry.`is`("llm.nextEdit.additional.fragments.enabled", false)
    val allowClipboardContext: Boolean get() = Registry.`is`("llm.nextEdit.context.allowClipboard", false)
    /**
     * Registry integers are read as milliseconds, so the defaults give 100 ms here and 150 ms for
     * the total snapshot timeout.
     */
    val semanticCollectorTimeout: Duration get() = Registry.intValue("llm.nextEdit.context.semantic.collector.timeout", 100)
      .milliseconds
    val semanticSnapshotTimeout: Duration get() = Registry.intValue(
      "llm.nextEdit.context.semantic.total.timeout",
      150
    ).milliseconds
  }
}
