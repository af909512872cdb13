/*
 * Defines two fixed Sweep prompt profiles and picks one by the configured model name. The local
 * profile is copied from the general one and overrides only the window, prefill, history and
 * semantic collectors, so its completions endpoint, zero temperature and six coarse history items
 * come from the general profile. resolveSweep reads the model from settings and hands it to
 * resolveSweepModel for the name match.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.schema.prompts.sweep

import com.intellij.ml.llm.nextEdits.agents.backend.context.NesContextCollectionProfile
import com.intellij.ml.llm.nextEdits.agents.backend.context.NesContextRequest
import com.intellij.ml.llm.nextEdits.agents.backend.schema.createFrom.NesSchemaContextProfile
import com.intellij.ml.llm.nextEdits.agents.backend.schema.createFrom.NesSemanticContextProfile
import com.intellij.ml.llm.nextEdits.agents.backend.schema.createFrom.NesTemporalContextProfile
import com.intellij.ml.llm.nextEdits.agents.backend.schema.openai.NesOpenAiRequestDefaults
import com.intellij.ml.llm.nextEdits.agents.backend.settings.NextEditOpenAiSettings
import com.intellij.ml.llm.nextEdits.agents.backend.transport.NesGenericOpenAiEndpointType
import com.intellij.ml.llm.nextEdits.backend.diagnostics.NextEditSemanticCollectorKind
import com.intellij.ml.llm.nextEdits.backend.provider.request.BackendNextEditRequest
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
object SweepPromptProfiles {

  val sweepV1General10x10: SweepPromptProfile = run {
    // Item counts served to the prompt per collector: eight collectors and 17 items in total, with
    // recent file chunks (5) and retrieval (4) weighted highest.
    val semantic = NesContextCollectionProfile.of(
      NesContextRequest.served(NextEditSemanticCollectorKind.RECENT_FILE_CHUNKS.collectorId, 5),
      NesContextRequest.served(NextEditSemanticCollectorKind.DEFINITIONS.collectorId, 2),
      NesContextRequest.served(NextEditSemanticCollectorKind.USAGES.collectorId, 1),
      NesContextRequest.served(NextEditSemanticCollectorKind.RECENT_LOCATIONS.collectorId, 2),
      NesContextRequest.served(NextEditSemanticCollectorKind.CLIPBOARD.collectorId, 1),
      NesContextRequest.served(NextEditSemanticCollectorKind.LOOKUP.collectorId, 1),
      NesContextRequest.served(NextEditSemanticCollectorKind.RETRIEVAL.collectorId, 4),
      NesContextRequest.served(NextEditSemanticCollectorKind.DIAGNOSTICS.collectorId, 1),
    )
    SweepPromptProfile(
      presetId = "general-10x10",
      windowPolicy = SweepWindowPolicy(
        editableLinesBefore = 10,
        editableLinesAfter = 10,
      ),
      prefillPolicy = SweepPrefillPolicy.TOKEN_BOUNDARY,
      contextProfile = NesSchemaContextProfile(
        temporal = NesTemporalContextProfile(
          coarseHistoryItems = 6,
          highResolutionHistoryItems = 16,
          userActions = 8,
        ),
        semantic = NesSemanticContextProfile(
          collectionProfile = semantic,
        ),
      ),
      transportDefaults = NesOpenAiRequestDefaults(
        endpointType = NesGenericOpenAiEndpointType.COMPLETIONS,
        temperature = 0.0,
      ),
    )
  }

  /**
   * This must stay below the general profile, because object properties initialize top to bottom
   * and this initializer reads sweepV1General10x10, which would not yet be set if the order were
   * swapped.
   */
  val sweepV1Local05B: SweepPromptProfile = run {
    val semantic = NesContextCollectionProfile.of(
      NesContextRequest.served(NextEditSemanticCollectorKind.RECENT_FILE_CHUNKS.collectorId, 1),
      NesContextRequest.served(NextEditSemanticCollectorKind.RETRIEVAL.collectorId, 1),
    )
    // This profile has a narrow window (2 editable lines before, 5 after), no prefill, and no
    // high-resolution history or user actions. The file context line counts are copied explicitly
    // so they follow the general profile rather than the SweepWindowPolicy defaults.
    sweepV1General10x10.copy(
      presetId = "local-0.5b",
      windowPolicy = SweepWindowPolicy(
        editableLinesBefore = 2,
        editableLinesAfter = 5,
        fileContextLinesBefore = sweepV1General10x10.windowPolicy.fileContextLinesBefore,
        fileContextLinesAfter = sweepV1General10x10.windowPolicy.fileContextLinesAfter,
      ),
      prefillPolicy = SweepPrefillPolicy.NONE,
      contextProfile = sweepV1General10x10.contextProfile.copy(
        temporal = sweepV1General10x10.contextProfile.temporal.copy(
          highResolutionHistoryItems = 0,
          userActions = 0,
        ),
        semantic = sweepV1General10x10.contextProfile.semantic.copy(
          collectionProfile = semantic,
        ),
      ),
    )
  }

  fun resolveSweep(request: BackendNextEditRequest): SweepPromptProfile {
    // A missing model setting becomes empty text, which matches no marker and so yields the
    // general profile.
    return resolveSweepModel(NextEditOpenAiSettings.model.orEmpty())
  }

  fun resolveSweepModel(configuredModel: String): SweepPromptProfile {
    val normalized = configuredModel.lowercase()
    // Matching is by substring on the lowercased name, so "Model-0.5B" and "model_0_5b" both
    // select the local profile, while "model-7b" falls through to the general one.
    return if (normalized.contains("0.5") || normalized.contains("05b") || normalized.contains("0_5")) {
      sweepV1Local05B
    }
    else {
      sweepV1General10x10
    }
  }
}
