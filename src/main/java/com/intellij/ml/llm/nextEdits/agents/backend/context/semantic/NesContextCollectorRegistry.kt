/*
 * Turns a context collection profile into the collectors to run: each descriptor pairs a collector
 * id with a source kind, a privacy class and a lambda that gathers items capped by the request's
 * maxItems. The built-in list is indexed by id once, when the object is first used. Each lambda
 * takes its input from environment.request and its cap from the per-collector request passed
 * beside it. A profile is resolved by looking up each of its requests in that index.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.context.semantic

import com.intellij.ml.llm.nextEdits.agents.backend.AgentsNextEditFeatureToggles
import com.intellij.ml.llm.nextEdits.agents.backend.context.NesContextCollectionProfile
import com.intellij.ml.llm.nextEdits.agents.backend.context.NesContextPrivacyClass
import com.intellij.ml.llm.nextEdits.agents.backend.context.NesContextRequest
import com.intellij.ml.llm.nextEdits.agents.backend.context.NesContextSourceKind
import com.intellij.ml.llm.nextEdits.backend.diagnostics.NextEditSemanticCollectorKind

internal object NesContextCollectorRegistry {
  /**
   * Clipboard and lookup are marked EPHEMERAL, diagnostics SENSITIVE, and all the others PROJECT.
   * The retrieval entry yields an empty list when the environment has no retrievalCollector.
   */
  private val descriptors = listOf(
    NesContextCollectorDescriptor(
      collectorId = NextEditSemanticCollectorKind.RECENT_FILE_CHUNKS.collectorId,
      sourceKind = NesContextSourceKind.RECENT_FILE,
      privacyClass = NesContextPrivacyClass.PROJECT,
      collect = { environment, request -> NesRecentCursorChunksCollector.collect(environment.request, request.maxItems) },
    ),
    NesContextCollectorDescriptor(
      collectorId = NextEditSemanticCollectorKind.RECENT_LOCATIONS.collectorId,
      sourceKind = NesContextSourceKind.RECENT_LOCATION,
      privacyClass = NesContextPrivacyClass.PROJECT,
      collect = { environment, request -> environment.recentPlacesSource.collectRecentLocationChunks(request.maxItems) },
    ),
    NesContextCollectorDescriptor(
      collectorId = NextEditSemanticCollectorKind.DEFINITIONS.collectorId,
      sourceKind = NesContextSourceKind.PSI_DEFINITION,
      privacyClass = NesContextPrivacyClass.PROJECT,
      collect = { environment, request -> NesPsiDefinitionCollector.collect(environment.request, request.maxItems) },
    ),
    NesContextCollectorDescriptor(
      collectorId = NextEditSemanticCollectorKind.USAGES.collectorId,
      sourceKind = NesContextSourceKind.PSI_USAGE,
      privacyClass = NesContextPrivacyClass.PROJECT,
      collect = { environment, request -> NesCurrentLineUsagesCollector.collect(environment.request, request.maxItems) },
    ),
    NesContextCollectorDescriptor(
      collectorId = NextEditSemanticCollectorKind.CLIPBOARD.collectorId,
      sourceKind = NesContextSourceKind.CLIPBOARD,
      privacyClass = NesContextPrivacyClass.EPHEMERAL,
      collect = { environment, request ->
        if (AgentsNextEditFeatureToggles.Context.allowClipboardContext) {
          // The toggle is read inside the lambda, so it is checked on every collection, not once
          // when the list is built.
          NesClipboardCollector.collect(environment.request, request.maxItems)
        } else {
          // With the toggle off, the clipboard collector still resolves and runs but contributes
          // nothing.
          emptyList()
        }
      },
    ),
    NesContextCollectorDescriptor(
      collectorId = NextEditSemanticCollectorKind.LOOKUP.collectorId,
      sourceKind = NesContextSourceKind.LOOKUP,
      privacyClass = NesContextPrivacyClass.EPHEMERAL,
      collect = { environment, request -> NesActiveLookupCollector.collect(environment.request, request.maxItems) },
    ),
    NesContextCollectorDescriptor(
      collectorId = NextEditSemanticCollectorKind.RETRIEVAL.collectorId,
      sourceKind = NesContextSourceKind.RETRIEVAL,
      privacyClass = NesContextPrivacyClass.PROJECT,
      collect = { environment, request ->
        environment.retrievalCollector?.collect(environment.request, request.maxItems).orEmpty()
      },
    ),
    NesContextCollectorDescriptor(
      collectorId = NextEditSemanticCollectorKind.DIAGNOSTICS.collectorId,
      sourceKind = NesContextSourceKind.DIAGNOSTIC,
      privacyClass = NesContextPrivacyClass.SENSITIVE,
      collect = { environment, request -> NesClosestErrorDiagnosticCollector.collect(environment.request, request.maxItems) },
    ),
  )

  /**
   * associateBy keeps only the last entry for a repeated key, so a duplicate id makes the map
   * smaller than the list; check then throws IllegalStateException during object initialization.
   */
  private val descriptorsById = descriptors.associateBy { it.collectorId }.also { byId ->
    check(byId.size == descriptors.size) { "Duplicate built-in Next Edit context collector ids detected" }
  }

  /**
   * Returns null for an id with no built-in descriptor.
   */
  fun descriptorFor(collectorId: String): NesContextCollectorDescriptor? =
    descriptorsById[collectorId]

  /**
   * Keeps the profile's request order and drops unknown ids silently, so requests [DEFINITIONS,
   * "x", CLIPBOARD] yield two pairs. A repeated request id yields a pair for each occurrence.
   */
  fun descriptorsFor(profile: NesContextCollectionProfile): List<Pair<NesContextRequest, NesContextCollectorDescriptor>> =
    profile.requests.mapNotNull { request -> descriptorFor(request.collectorId)?.let { request to it } }
}
