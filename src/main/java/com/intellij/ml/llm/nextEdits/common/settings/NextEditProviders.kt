package com.intellij.ml.llm.nextEdits.common.settings

import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.Nls

/** The kinds of next-edit provider a user can select. */
@ApiStatus.Internal
enum class NextEditConfiguredProvider(
  /** Id of the provider entry a selector offers for this kind; null when the kind has no fixed entry. */
  val defaultProviderId: String?,
  private val presentableName: @Nls String,
) {
  /**
   * The first value is the id that select takes and that status prints, e.g. "inception" for
   * INCEPTION.
   */
  JETBRAINS("jetbrains", "Built-in"),
  INCEPTION("inception", "Mercury (Inception Labs)"),
  MISTRAL("mistral", "Codestral (Mistral)"),
  DEEPSEEK("deepseek", "DeepSeek"),
  OPENAI_COMPATIBLE("openai-compatible", "OpenAI-compatible server"),
  /** Each ACP agent is its own entry, so the kind has no fixed id. */
  ACP(null, "Agent (ACP)"),
  ;

  /**
   * This throws IllegalStateException only for ACP, the one kind with a null id.
   */
  fun requireDefaultProviderId(): String = checkNotNull(defaultProviderId) { "$name has no default provider id" }

  @Nls
  fun presentableName(): String = presentableName
}

/** A provider entry offered by a selector; [id] identifies it across restarts. */
@ApiStatus.Internal
data class NextEditAvailableProvider(
  val id: String,
  val kind: NextEditConfiguredProvider,
  val displayName: @Nls String? = null,
) {
  /**
   * A blank display name counts as none, so the label falls back to the kind's name, e.g.
   * "Built-in" for JETBRAINS.
   */
  @Nls
  fun displayNameOrFallback(): String = displayName?.takeIf { it.isNotBlank() } ?: kind.presentableName()
}

@ApiStatus.Internal
enum class NextEditProviderConnectionState { READY, ERROR, AUTH_REQUIRED, NOT_CONFIGURED }

@ApiStatus.Internal
data class NextEditProviderConnectionStatus(
  val provider: NextEditConfiguredProvider,
  val providerId: String,
  val providerName: @Nls String,
  val state: NextEditProviderConnectionState,
  /** Diagnostic shown to the user; null or blank when there is none. */
  val errorMessage: String? = null,
)

@ApiStatus.Internal
enum class NextEditSuggestionAvailability { ENABLED }

/**
 * What the settings page shows about the selected provider: its connection, whether suggestions
 * are served, when it was last verified, and an optional [blocker] that keeps suggestions off.
 */
@ApiStatus.Internal
data class NextEditProviderStatus(
  val connection: NextEditProviderConnectionStatus,
  val suggestions: NextEditSuggestionAvailability,
  val lastVerificationEpochMs: Long?,
  val isVerifying: Boolean = false,
  val blocker: Blocker? = null,
) {
  /**
   * Because this is a fun interface, a blocker can be written as a lambda returning its text.
   */
  fun interface Blocker {
    @Nls
    fun presentableText(): String
  }
}
