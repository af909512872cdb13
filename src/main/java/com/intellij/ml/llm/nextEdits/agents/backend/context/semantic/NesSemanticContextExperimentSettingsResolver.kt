package com.intellij.ml.llm.nextEdits.agents.backend.context.semantic

import com.intellij.ml.llm.nextEdits.backend.diagnostics.NextEditSemanticCollectorKind
import org.jetbrains.annotations.ApiStatus
import kotlin.time.Duration.Companion.milliseconds

@ApiStatus.Internal
object NesSemanticContextExperimentSettingsResolver {

  /**
   * Order is precedence: the registry source is asked before the server source, so a registry
   * override wins.
   */
  private val sources: List<NesSemanticContextExperimentSettingsSource> = listOf(
    RegistryNesSemanticContextExperimentSettingsSource,
    ServerNesSemanticContextExperimentSettingsSource,
  )

  fun resolve(requestId: Long): NesSemanticContextExperimentSettings {
    // The first source returning non-null wins and later sources are not queried for this request.
    val source = sources.firstNotNullOfOrNull { settingsSource -> settingsSource.getSettings(requestId) }
    // With no source answering, experiments are off and unsampled, no raw snapshot is captured, and
    // every collector kind is enabled for serving and for experiments.
    return source ?: NesSemanticContextExperimentSettings(
      enabled = false,
      sampled = false,
      captureRawSnapshot = false,
      shadowPerCollectorTimeout = 50.milliseconds,
      shadowTotalTimeout = 75.milliseconds,
      serveEnabledKinds = NextEditSemanticCollectorKind.entries.toSet(),
      experimentEnabledKinds = NextEditSemanticCollectorKind.entries.toSet(),
    )
  }
}
