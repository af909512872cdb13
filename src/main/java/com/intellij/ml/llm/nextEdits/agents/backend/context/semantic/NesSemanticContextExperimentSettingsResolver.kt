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
    // With no source answering, every experiment is off, all collector kinds are served uncached
    // and prepared, and no prepared-cache TTL is set.
    return source ?: NesSemanticContextExperimentSettings(
      experimentFullServerContextEnabled = false,
      experimentSnippetMaskingEnabled = false,
      nonBlockingCacheEnabled = false,
      roundTripP50Target = 50.milliseconds,
      roundTripP90Target = 75.milliseconds,
      uncachedCollectorKinds = NextEditSemanticCollectorKind.entries.toSet(),
      preparedCacheCollectorKinds = NextEditSemanticCollectorKind.entries.toSet(),
      preparedCacheTtlMs = null,
    )
  }
}
