/*
 * Gathers the inputs a next-edit schema needs for one request: a file snapshot, temporal history
 * and semantic evidence. The temporal and served semantic collections run at the same time and are
 * both awaited before a result is built. When the request is sampled, extra "shadow" semantic
 * collection can then run in the experiment service's own scope, and its artifacts are returned as
 * a still-running deferred value. The shared semantic plan decides the served profile, the shadow
 * timeouts, sampling and raw-snapshot capture.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.schema.createFrom

import com.intellij.ml.llm.nextEdits.agents.backend.context.NesContextCollectionProfile
import com.intellij.ml.llm.nextEdits.agents.backend.context.NesTemporalEvidenceSnapshot
import com.intellij.ml.llm.nextEdits.agents.backend.context.TrajectorySnapshot
import com.intellij.ml.llm.nextEdits.agents.backend.context.semantic.NesRelatedFilesCollector
import com.intellij.ml.llm.nextEdits.agents.backend.context.semantic.NesSemanticCollectionPlan
import com.intellij.ml.llm.nextEdits.agents.backend.context.semantic.NesSemanticContextExperimentService
import com.intellij.ml.llm.nextEdits.backend.diagnostics.BackendNextEditDiagnosticsLogger
import com.intellij.ml.llm.nextEdits.backend.diagnostics.NextEditProviderReporter
import com.intellij.ml.llm.nextEdits.backend.diagnostics.NextEditSemanticCollectorPurpose
import com.intellij.ml.llm.nextEdits.backend.diagnostics.NextEditSemanticExperimentArtifacts
import com.intellij.ml.llm.nextEdits.backend.provider.request.BackendNextEditRequest
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import java.lang.invoke.MethodHandles
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.Json
import org.jetbrains.annotations.ApiStatus

private val LOG = BackendNextEditDiagnosticsLogger(Logger.getInstance(MethodHandles.lookup().lookupClass()))

@ApiStatus.Internal
suspend fun collectSchemaContextInputs(
  request: BackendNextEditRequest,
  reporter: NextEditProviderReporter,
  excerptSpec: NesSchemaExcerptSpec,
  contextProfile: NesSchemaContextProfile,
  retrievalCollector: NesRelatedFilesCollector? = null,
): NesCollectedSchemaContext? = coroutineScope {
  // A missing file snapshot ends the whole collection with null before any temporal or semantic
  // work starts.
  val snapshot = collectSchemaFileSnapshot(request, reporter, excerptSpec) ?: return@coroutineScope null
  val servedTimeouts = NesSemanticContextCollector.defaultTimeouts()
  // Without an explicit plan, the served profile comes from the context profile, and the shadow
  // timeouts fall back to the same defaults the served collection uses.
  val semanticPlan = contextProfile.semantic.collectionPlan
    ?: NesSemanticCollectionPlan(
      servedProfile = contextProfile.semantic.collectionProfile,
      shadowPerCollectorTimeout = servedTimeouts.perCollector,
      shadowTotalTimeout = servedTimeouts.total,
    )
  // Both async blocks are children of coroutineScope, so a failure in one cancels the other and
  // the whole call.
  val temporalDeferred = async { collectTemporalContext(request, contextProfile.temporal) }
  val servedSemanticDeferred = async {
    collectContextEvidenceWithReport(
      request = request,
      profile = semanticPlan.servedProfile,
      retrievalCollector = retrievalCollector,
      timeouts = servedTimeouts,
      sampled = semanticPlan.sampled,
      purposeResolver = semanticPlan::purpose,
    )
  }
  val temporal = temporalDeferred.await()
  val servedSemantic = servedSemanticDeferred.await()
  // The raw snapshot counts as captured here only when there are no shadow requests, because only
  // then is the served snapshot already the full snapshot.
  val initialReport = if (semanticPlan.sampled && semanticPlan.captureRawSnapshot && !semanticPlan.shadowOnlyProfile.hasRequests()) {
    servedSemantic.report.copy(isRawSnapshotCaptured = true)
  }
  else {
    servedSemantic.report
  }
  val loggedExperimentArtifacts = if (!semanticPlan.sampled) {
    null
  }
  else if (semanticPlan.shadowOnlyProfile.hasRequests()) {
    // This job runs in the experiment service's scope, not in this coroutineScope, so it is not
    // awaited here and can outlive this call; the caller receives a Deferred.
    NesSemanticContextExperimentService.getInstance().coroutineScope.async {
      val shadowEvidence = collectContextEvidenceWithReport(
        request = request,
        profile = semanticPlan.shadowOnlyProfile,
        retrievalCollector = retrievalCollector,
        timeouts = SemanticCollectionTimeouts(
          perCollector = semanticPlan.shadowPerCollectorTimeout,
          total = semanticPlan.shadowTotalTimeout,
        ),
        sampled = true,
        purposeResolver = semanticPlan::purpose,
      )
      val fullSnapshot = servedSemantic.snapshot + shadowEvidence.snapshot
      // The full JSON is encoded only when shadow collection added evidence and capture is on;
      // otherwise it would just repeat the served snapshot.
      val rawTrajectorySnapshotJson = if (fullSnapshot != servedSemantic.snapshot && semanticPlan.captureRawSnapshot) {
        buildTrajectorySnapshot(snapshot, temporal.toEvidenceSnapshot(), fullSnapshot)
          .let { Json.encodeToString(TrajectorySnapshot.serializer(), it) }
      }
      else {
        null
      }
      NextEditSemanticExperimentArtifacts(
        rawTrajectorySnapshotJson = rawTrajectorySnapshotJson,
        semanticCollectionReport = NesSemanticContextCollector.mergeReports(
          served = initialReport,
          shadow = shadowEvidence.report,
          rawSnapshotPresent = rawTrajectorySnapshotJson != null,
          rawEqualsServed = rawTrajectorySnapshotJson == null && semanticPlan.captureRawSnapshot,
        ),
      )
    }
  }
  else if (semanticPlan.captureRawSnapshot) {
    // With no shadow requests there is nothing more to collect, so this only wraps the report that
    // already exists.
    NesSemanticContextExperimentService.getInstance().coroutineScope.async {
      NextEditSemanticExperimentArtifacts(
        rawTrajectorySnapshotJson = null,
        semanticCollectionReport = initialReport,
      )
    }
  }
  else {
    null
  }
  // The message lambda runs only if debugLog goes on to log.
  debugLog {
    "Schema context inputs collected: profile=$contextProfile, filepath=${snapshot.filepath}, trajectoryHistory=${temporal.trajectoryHistory.size}, semanticItems=${servedSemantic.snapshot.items.size}, sampled=${semanticPlan.sampled}"
  }
  NesCollectedSchemaContext(
    fileSnapshot = snapshot,
    temporal = temporal,
    semantic = servedSemantic.snapshot,
    semanticContextCollectionReport = initialReport,
    semanticExperimentArtifacts = loggedExperimentArtifacts,
  )
}

/**
 * Thin entry point to the collector; by default every collector is tagged SERVED and the call is
 * not sampled.
 */
@ApiStatus.Internal
suspend fun collectContextEvidenceWithReport(
  request: BackendNextEditRequest,
  profile: NesContextCollectionProfile,
  retrievalCollector: NesRelatedFilesCollector?,
  timeouts: SemanticCollectionTimeouts = NesSemanticContextCollector.defaultTimeouts(),
  sampled: Boolean = false,
  purposeResolver: (String) -> NextEditSemanticCollectorPurpose = { NextEditSemanticCollectorPurpose.SERVED },
): NesCollectedContextEvidence = NesSemanticContextCollector.collect(
  request,
  profile,
  retrievalCollector,
  timeouts,
  sampled,
  purposeResolver,
)

private fun debugLog(messageProvider: () -> String) {
  // Without an Application instance, logging is skipped and the message is never built.
  if (ApplicationManager.getApplication() != null) {
    LOG.debug(messageProvider())
  }
}

/**
 * Passes on only the three history fields that the evidence snapshot carries.
 */
internal fun NesCollectedTemporalContext.toEvidenceSnapshot(): NesTemporalEvidenceSnapshot = NesTemporalEvidenceSnapshot(
  coarseHistory = coarseHistory,
  highResolutionHistory = highResolutionHistory,
  userActions = userActions,
)
