/*
 * Gathers semantic context items for a next-edit request by running every collector that the
 * profile asks for at the same time, each under its own timeout and all under one total deadline.
 * The collect method builds one spec per registry descriptor and launches a child coroutine for
 * each spec. Each child wraps its outcome as a Success or Failure and sends it into a shared
 * channel. The caller reads from that channel until every result is in or the total deadline
 * passes. The items are then put in spec order and the per-collector reports are built.
 * mergeReports joins a served report and a shadow report into one.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.schema.createFrom

import com.intellij.ml.llm.nextEdits.agents.backend.AgentsNextEditFeatureToggles
import com.intellij.ml.llm.nextEdits.agents.backend.context.NesCollectedContextItem
import com.intellij.ml.llm.nextEdits.agents.backend.context.NesContextCollectionProfile
import com.intellij.ml.llm.nextEdits.agents.backend.context.NesContextEvidenceSnapshot
import com.intellij.ml.llm.nextEdits.agents.backend.context.NesContextRequest
import com.intellij.ml.llm.nextEdits.agents.backend.context.semantic.NesContextCollectorDescriptor
import com.intellij.ml.llm.nextEdits.agents.backend.context.semantic.NesContextCollectorEnvironment
import com.intellij.ml.llm.nextEdits.agents.backend.context.semantic.NesContextCollectorRegistry
import com.intellij.ml.llm.nextEdits.agents.backend.context.semantic.NesRecentPlacesSource
import com.intellij.ml.llm.nextEdits.agents.backend.context.semantic.NesRelatedFilesCollector
import com.intellij.ml.llm.nextEdits.backend.diagnostics.BackendNextEditDiagnosticsLogger
import com.intellij.ml.llm.nextEdits.backend.diagnostics.NextEditSemanticCollectorPurpose
import com.intellij.ml.llm.nextEdits.backend.diagnostics.NextEditSemanticCollectorReport
import com.intellij.ml.llm.nextEdits.backend.diagnostics.NextEditSemanticCollectorStatus
import com.intellij.ml.llm.nextEdits.backend.diagnostics.NextEditSemanticContextCollectionReport
import com.intellij.ml.llm.nextEdits.backend.provider.request.BackendNextEditRequest
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.fileLogger
import com.intellij.openapi.diagnostic.rethrowControlFlowException
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

/**
 * Collects the semantic context snapshot with per-collector timeout and graceful degradation.
 * Independent collectors run concurrently.
 */
internal object NesSemanticContextCollector {
  private val LOG = BackendNextEditDiagnosticsLogger(fileLogger())

  /**
   * Both limits are read from feature toggles on each call. The per-collector value caps each
   * collector on its own, and the total value caps how long collect waits for all of them.
   */
  fun defaultTimeouts(): SemanticCollectionTimeouts =
    SemanticCollectionTimeouts(
      perCollector = AgentsNextEditFeatureToggles.Context.semanticCollectorTimeout,
      total = AgentsNextEditFeatureToggles.Context.semanticSnapshotTimeout,
    )

  /**
   * Runs inside supervisorScope, so a child that fails does not cancel its siblings or this call.
   * A collector that fails or runs out of time costs only its own items. Its report records why.
   */
  suspend fun collect(
    request: BackendNextEditRequest,
    profile: NesContextCollectionProfile,
    retrievalCollector: NesRelatedFilesCollector?,
    timeouts: SemanticCollectionTimeouts = defaultTimeouts(),
    sampled: Boolean = false,
    purposeResolver: (String) -> NextEditSemanticCollectorPurpose = {
      NextEditSemanticCollectorPurpose.SERVED
    },
  ): NesCollectedContextEvidence = supervisorScope {
    val collectionStartNanos = System.nanoTime()
    // When the profile has no requests, nothing is launched. The result has an empty snapshot, an
    // empty collector list, and is marked as completed within the timeout.
    if (!profile.hasRequests()) {
      LOG.trace { "Skipping semantic snapshot collection because profile is empty: profile=$profile" }
      return@supervisorScope NesCollectedContextEvidence(
        snapshot = NesContextEvidenceSnapshot(),
        report = NextEditSemanticContextCollectionReport(
          totalElapsedMs = collectionStartNanos.elapsedMillis(),
          perCollectorTimeoutMs = timeouts.perCollector.inWholeMilliseconds,
          totalTimeoutMs = timeouts.total.inWholeMilliseconds,
          completedWithinTimeout = true,
          sampled = sampled,
          collectors = emptyList(),
        ),
      )
    }

    // One environment is shared by every collector launched below. All of them read the same
    // request, recent-places source and retrieval collector.
    val environment = NesContextCollectorEnvironment(
      request = request,
      recentPlacesSource = NesRecentPlacesSource(request),
      retrievalCollector = retrievalCollector,
    )
    // With unlimited capacity, send never suspends for lack of room. A collector that finishes
    // never waits on the receiver, even after the receiver has stopped reading at the total
    // deadline.
    val collectorResultsChannel: Channel<ContextCollectorResult> = Channel(capacity = Channel.UNLIMITED)
    // The index records registry order. Items are merged by this index below, so the final order
    // does not depend on which collector finishes first.
    val collectorSpecs = NesContextCollectorRegistry.descriptorsFor(profile)
      .mapIndexed { index, (request, descriptor) ->
        ContextCollectorSpec(
          index = index,
          request = request,
          descriptor = descriptor,
        )
      }
    // purposeResolver is called once per spec here and again when the reports are built. Both
    // calls should return the same purpose for a given id.
    val collectors = buildList {
      for (spec in collectorSpecs) {
        add(launchCollector(collectorResultsChannel, timeouts, spec) {
          collectDescriptor(environment, spec, purposeResolver(spec.collectorId))
        })
      }
    }

    val collectorResults = mutableListOf<ContextCollectorResult>()

    // Receives exactly one result per launched collector. If the total deadline passes first,
    // withTimeoutOrNull yields null, which becomes false, and collectorResults keeps only what
    // arrived in time.
    val completedWithinTimeout = withTimeoutOrNull(timeouts.total) {
      repeat(collectors.size) {
        collectorResults += collectorResultsChannel.receive()
      }
      true
    } ?: false
    // Still-running collectors are cancelled. Every spec whose collectorId has no result yet gets
    // a GLOBAL_TIMEOUT failure stamped with the total elapsed time. For example, with 3 specs and
    // 2 results by the deadline, one such failure is added. Matching is by id, so a spec sharing
    // an id with a completed one gets no entry of its own.
    if (!completedWithinTimeout) {
      collectors.forEach(Job::cancel)
      val elapsedMs = collectionStartNanos.elapsedMillis()
      val completedKinds = collectorResults.mapTo(mutableSetOf()) { it.collectorId }
      collectorResults += collectorSpecs
        .filterNot { it.collectorId in completedKinds }
        .map { spec ->
          ContextCollectorResult.Failure(
            spec = spec,
            elapsedMs = elapsedMs,
            status = NextEditSemanticCollectorStatus.GLOBAL_TIMEOUT,
            errorClass = null,
          )
        }
      debugLog {
        "Semantic snapshot collection timed out: profile=$profile, " +
        "retrievalCollector=${retrievalCollector?.javaClass?.simpleName ?: "none"}, " +
        "completedCollectors=${completedKinds.size}/${collectors.size}, " +
        "timeoutMs=${timeouts.total.inWholeMilliseconds}"
      }
    }
    // Waits for every launched job, including cancelled ones, to finish before the snapshot is
    // built.
    collectors.joinAll()
    val successfulCollectors = collectorResults.filterIsInstance<ContextCollectorResult.Success>()
    val failedCollectors = collectorResults.filterIsInstance<ContextCollectorResult.Failure>()
    debugLog {
      "Semantic snapshot collection finished: profile=$profile, " +
      "retrievalCollector=${retrievalCollector?.javaClass?.simpleName ?: "none"}, " +
      "completedWithinTimeout=$completedWithinTimeout, " +
      "successfulCollectors=${successfulCollectors.joinToString { "${it.collectorId}=${it.itemCount}@${it.elapsedMs}ms" }}, " +
      "failedCollectors=${failedCollectors.joinToString { "${it.collectorId}@${it.elapsedMs}ms:${it.status}" }}"
    }
    traceLog {
      "Semantic snapshot collector state: profile=$profile, retrievalCollector=${retrievalCollector?.javaClass?.name ?: "none"}, " +
      "successful=${successfulCollectors.joinToString { "${it.collectorId}=${it.itemCount}" }}, " +
      "failed=${failedCollectors.joinToString { "${it.collectorId}=${it.status}:${it.errorClass}" }}"
    }

    // Only successes contribute items. Specs 0, 1 and 2 finishing in the order 2, 0, 1 still yield
    // the items of 0, then 1, then 2.
    val items = successfulCollectors
      .sortedBy { it.spec.index }
      .flatMap { it.items }

    val snapshot = NesContextEvidenceSnapshot(items)
    // Reports follow spec order. firstOrNull takes the first result with a matching id, and specs
    // with no result are dropped by mapNotNull.
    val collectorReports = collectorSpecs.mapNotNull { spec ->
      val result = collectorResults.firstOrNull { it.collectorId == spec.collectorId }
      result?.toReport(purposeResolver(spec.collectorId))
    }
    NesCollectedContextEvidence(
      snapshot = snapshot,
      report = NextEditSemanticContextCollectionReport(
        totalElapsedMs = collectionStartNanos.elapsedMillis(),
        perCollectorTimeoutMs = timeouts.perCollector.inWholeMilliseconds,
        totalTimeoutMs = timeouts.total.inWholeMilliseconds,
        completedWithinTimeout = completedWithinTimeout,
        sampled = sampled,
        collectors = collectorReports,
      ),
    )
  }

  /**
   * Elapsed times are added together, so 40 ms served plus 25 ms shadow gives 65 ms. Timeouts are
   * taken from the served report only. The merged run counts as within the timeout only if both
   * runs were, and as sampled if either was. Served collector reports come before shadow ones.
   */
  fun mergeReports(
    served: NextEditSemanticContextCollectionReport,
    shadow: NextEditSemanticContextCollectionReport,
    rawSnapshotPresent: Boolean,
    rawEqualsServed: Boolean,
  ): NextEditSemanticContextCollectionReport {
    return NextEditSemanticContextCollectionReport(
      totalElapsedMs = served.totalElapsedMs + shadow.totalElapsedMs,
      perCollectorTimeoutMs = served.perCollectorTimeoutMs,
      totalTimeoutMs = served.totalTimeoutMs,
      completedWithinTimeout = served.completedWithinTimeout && shadow.completedWithinTimeout,
      sampled = served.sampled || shadow.sampled,
      rawSnapshotPresent = rawSnapshotPresent,
      rawEqualsServed = rawEqualsServed,
      collectors = served.collectors + shadow.collectors,
    )
  }

  /**
   * Pairs one profile request with the descriptor that serves it. The index fixes its place in the
   * merged output.
   */
  private data class ContextCollectorSpec(
    val index: Int,
    val request: NesContextRequest,
    val descriptor: NesContextCollectorDescriptor,
  ) {
    val collectorId: String
      get() = descriptor.collectorId

    val requestedItems: Int
      get() = request.maxItems
  }

  /**
   * One outcome per collector. Success carries the items, and Failure carries a status and an
   * optional exception class name.
   */
  private sealed interface ContextCollectorResult {
    val spec: ContextCollectorSpec
    val elapsedMs: Long

    val collectorId: String
      get() = spec.collectorId

    data class Success(
      override val spec: ContextCollectorSpec,
      override val elapsedMs: Long,
      val items: List<NesCollectedContextItem>,
    ) : ContextCollectorResult {
      val itemCount: Int get() = items.size
    }

    data class Failure(
      override val spec: ContextCollectorSpec,
      override val elapsedMs: Long,
      val status: NextEditSemanticCollectorStatus,
      val errorClass: String?,
    ) : ContextCollectorResult
  }

  /**
   * A failure always reports zero items. Both kinds report the requested maxItems, so a report can
   * be compared against what was asked for.
   */
  private fun ContextCollectorResult.toReport(
    purpose: NextEditSemanticCollectorPurpose,
  ): NextEditSemanticCollectorReport =
    when (this) {
      is ContextCollectorResult.Success -> NextEditSemanticCollectorReport(
        collectorId = collectorId,
        requestedItems = spec.requestedItems,
        itemCount = itemCount,
        elapsedMs = elapsedMs,
        status = NextEditSemanticCollectorStatus.SUCCESS,
        purpose = purpose,
      )

      is ContextCollectorResult.Failure -> NextEditSemanticCollectorReport(
        collectorId = collectorId,
        requestedItems = spec.requestedItems,
        itemCount = 0,
        elapsedMs = elapsedMs,
        status = status,
        purpose = purpose,
        errorClass = errorClass,
      )
    }

  /**
   * Each payload is stamped with the descriptor's source kind and privacy class and the request's
   * language id. Its elapsedMs is set afterwards by collectContextCollector.
   */
  private suspend fun collectDescriptor(
    environment: NesContextCollectorEnvironment,
    spec: ContextCollectorSpec,
    purpose: NextEditSemanticCollectorPurpose,
  ): List<NesCollectedContextItem> {
    // rank is the position within this collector's own output; cross-collector order comes from
    // the spec index.
    return spec.descriptor.collect(environment, spec.request).mapIndexed { index, payload ->
      NesCollectedContextItem(
        collectorId = spec.collectorId,
        payload = payload,
        purpose = purpose,
        rank = index,
        sourceKind = spec.descriptor.sourceKind,
        privacyClass = spec.descriptor.privacyClass,
        languageId = environment.request.language.id,
      )
    }
  }

  /**
   * Turns one collector run into a result instead of an exception. The per-collector timeout
   * becomes TIMED_OUT and any other error becomes FAILED. The TimeoutCancellationException handler
   * must come before the Throwable handler, or timeouts would be reported as FAILED.
   */
  private suspend fun collectContextCollector(
    spec: ContextCollectorSpec,
    timeout: Duration,
    collect: suspend () -> List<NesCollectedContextItem>,
  ): ContextCollectorResult {
    val startNanos = System.nanoTime()
    return try {
      val (items, elapsedMs) = collectTimed(name = spec.collectorId, startNanos = startNanos) {
        withTimeout(timeout) { collect() }
      }
      debugLog {
        "Semantic snapshot collector completed: collectorId=${spec.collectorId}, status=success, " +
        "items=${items.size}, elapsedMs=$elapsedMs"
      }
      traceLog {
        "Semantic snapshot collector payload: collectorId=${spec.collectorId}, status=success, items=${items.map { it.stableId }}"
      }
      // Every item gets its collector's total elapsed time, so items from the same collector carry
      // the same value.
      ContextCollectorResult.Success(
        spec = spec,
        elapsedMs = elapsedMs,
        items = items.map { item -> item.copy(elapsedMs = elapsedMs) },
      )
    }
    catch (e: TimeoutCancellationException) {
      val elapsedMs = startNanos.elapsedMillis()
      debugLog {
        "Semantic snapshot collector failed: collectorId=${spec.collectorId}, status=timed_out, elapsedMs=$elapsedMs"
      }
      // The exception class name is kept so the report can tell timeouts apart from other
      // failures.
      ContextCollectorResult.Failure(spec, elapsedMs, NextEditSemanticCollectorStatus.TIMED_OUT, e.javaClass.name)
    }
    catch (e: Throwable) {
      // rethrowControlFlowException rethrows exceptions the platform treats as control flow. Those
      // propagate instead of being recorded as FAILED.
      rethrowControlFlowException(e)
      val elapsedMs = startNanos.elapsedMillis()
      debugLog {
        "Semantic snapshot collector failed: collectorId=${spec.collectorId}, status=failed, " +
        "elapsedMs=$elapsedMs, error=${e.javaClass.name}:${e.message}"
      }
      ContextCollectorResult.Failure(spec, elapsedMs, NextEditSemanticCollectorStatus.FAILED, e.javaClass.name)
    }
  }

  /**
   * Timing starts from the caller's startNanos when one is given. The returned time then matches
   * the clock used in the failure paths of collectContextCollector.
   */
  private suspend fun <T> collectTimed(
    name: String,
    startNanos: Long = System.nanoTime(),
    collect: suspend () -> T,
  ): Pair<T, Long> {
    val result = collect()
    val elapsedMs = startNanos.elapsedMillis()
    traceLog { "Collector completed: name=$name, elapsedMs=$elapsedMs" }
    return result to elapsedMs
  }

  /**
   * Integer division truncates, so 2_500_000 ns elapsed gives 2 ms.
   */
  private fun Long.elapsedMillis(): Long = (System.nanoTime() - this) / 1_000_000

  /**
   * Without an Application instance, such as in tests that do not start one, the lambda is not
   * evaluated and nothing is logged.
   */
  private fun debugLog(message: () -> String) {
    if (ApplicationManager.getApplication() != null) {
      LOG.debug(message())
    }
  }

  private fun traceLog(message: () -> String) {
    if (ApplicationManager.getApplication() != null) {
      LOG.trace(message())
    }
  }

  /**
   * The job is a child of the receiver scope, which is the supervisorScope in collect. Its single
   * result is sent to the channel that collect reads from.
   */
  private fun CoroutineScope.launchCollector(
    collectorResultsChannel: Channel<ContextCollectorResult>,
    timeouts: SemanticCollectionTimeouts,
    spec: ContextCollectorSpec,
    collect: suspend () -> List<NesCollectedContextItem>,
  ): Job {
    return launch {
      collectorResultsChannel.send(
        collectContextCollector(spec, timeouts.perCollector, collect)
      )
    }
  }
}
