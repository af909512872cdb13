/*
 * Collects definition and usage snippets from other places in the project for the identifiers near
 * the caret, to give next-edit requests extra context. A request or a background warmup hint is
 * turned under a read action into a cached seed, meaning the candidates near the caret and their
 * resolved targets. The seed's key then drives one coroutine per key that records file and line
 * ranges: a reference search per target, plus a plain word search in files of the current type
 * when that is allowed and the reference search found nothing. Three Caffeine caches hold seeds,
 * raw usage hits and prepared snapshots, while the inFlight map lets callers share or upgrade a
 * running computation. Snippet text is read from the documents only at the end, so ranges are
 * checked again at that point.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.context.semantic

import com.github.benmanes.caffeine.cache.Cache
import com.github.benmanes.caffeine.cache.Caffeine
import com.intellij.lang.injection.InjectedLanguageManager
import com.intellij.ml.llm.nextEdits.agents.backend.context.NesContextCollectionProfile
import com.intellij.ml.llm.nextEdits.agents.backend.context.NesContextItem
import com.intellij.ml.llm.nextEdits.agents.backend.settings.NextEditProviderSettingsManager
import com.intellij.ml.llm.nextEdits.agents.backend.settings.resolveConfiguredOpenAiSchema
import com.intellij.ml.llm.nextEdits.agents.backend.settings.resolvedModelName
import com.intellij.ml.llm.nextEdits.backend.diagnostics.BackendNextEditDiagnosticsLogger
import com.intellij.ml.llm.nextEdits.backend.history.NextEditTemporalHistoryPipeline
import com.intellij.ml.llm.nextEdits.backend.history.SemanticWarmupHint
import com.intellij.ml.llm.nextEdits.backend.provider.agent.context.file.NextEditFilePath
import com.intellij.ml.llm.nextEdits.backend.provider.request.BackendNextEditRequest
import com.intellij.ml.llm.nextEdits.backend.util.IgnoredUtils
import com.intellij.ml.llm.nextEdits.common.settings.NextEditConfiguredProvider
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.readAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.fileLogger
import com.intellij.openapi.diagnostic.rethrowControlFlowException
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.project.guessProjectDir
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.util.LowMemoryWatcher
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.io.OSAgnosticPathUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.PsiSearchHelper
import com.intellij.psi.search.UsageSearchContext
import com.intellij.psi.search.searches.ReferencesSearch
import com.intellij.util.Processor
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.collectLatest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

private const val DEFINITION_CONTEXT_LINES: Int = 50

private const val DEFINITION_MIN_DISTANCE_LINES: Int = 30

private const val USAGE_CONTEXT_LINES: Int = 8

/**
 * Upper limit on usage hits kept for each resolved target during the reference search.
 */
private const val MAX_RAW_HITS_PER_TARGET: Int = 2

private const val MAX_PREPARED_DEFINITIONS: Int = 6

private const val MAX_PREPARED_USAGES: Int = 6

/**
 * Upper limit on distinct usage hits for one whole search, whether semantic or lexical, counted
 * across all targets and names.
 */
private const val RAW_USAGE_RESULT_LIMIT: Int = 12

/**
 * Budgets in milliseconds. This file waits only through policy.waitBudgetMs, which comes from
 * SemanticRequestPolicy.
 */
internal const val SELECTION_WAIT_BUDGET_MS: Long = 15L

internal const val TYPING_WAIT_BUDGET_MS: Long = 30L

internal const val DIRECT_WAIT_BUDGET_MS: Long = 50L

/**
 * Debounce for caret-move hints, returned by debounceMs.
 */
private const val CARET_MOVED_DEBOUNCE_MS: Long = 75L

private const val DOCUMENT_CHANGED_DEBOUNCE_MS: Long = 120L

/**
 * Pause in warmFromHint before the second pass that allows the lexical search. A newer hint
 * cancels the handler during this pause.
 */
private const val QUIET_BEFORE_LEXICAL_FALLBACK_MS: Long = 400L

/**
 * Cache weight limits are in the units that the weighers return; 4 * 1024 * 1024 is 4,194,304
 * units.
 */
private const val RAW_USAGE_MAX_WEIGHT: Long = 4L * 1024L * 1024L

private const val PREPARED_SNAPSHOT_MAX_WEIGHT: Long = 8L * 1024L * 1024L

private const val SEED_MAX_WEIGHT: Long = 2L * 1024L * 1024L

internal val LOG = BackendNextEditDiagnosticsLogger(fileLogger())

/**
 * Gives the path stored in descriptors: the project-relative NextEditFilePath value, or, when that
 * value is "/", the path relative to the guessed project directory. Returns null when neither
 * applies, and the callers then drop the hit.
 */
private fun VirtualFile.nextEditLoggingPath(project: Project): String? {
    val relativeToProject = NextEditFilePath.of(this, project).value
    return relativeToProject.takeIf { it != "/" }
           ?: ProjectUtil.guessProjectDir(project)?.let { VfsUtilCore.getRelativePath(this, it) }
}

/**
 * The when covers the three hint subtypes. A caret move waits 75 ms, and document or refactoring
 * changes wait 120 ms.
 */
internal fun SemanticWarmupHint.debounceMs(): Long =
    when (this) {
        is SemanticWarmupHint.CaretMoved -> CARET_MOVED_DEBOUNCE_MS
        is SemanticWarmupHint.DocumentChanged,
        is SemanticWarmupHint.RefactoringChanged -> DOCUMENT_CHANGED_DEBOUNCE_MS
    }

/**
 * Only edits need committed PSI before seeds are resolved; a caret move does not change the text.
 */
internal fun SemanticWarmupHint.requiresCommittedPsi(): Boolean =
    when (this) {
        is SemanticWarmupHint.CaretMoved -> false
        is SemanticWarmupHint.DocumentChanged,
        is SemanticWarmupHint.RefactoringChanged -> true
    }

/**
 * Builds the raw-usage cache key from the file path, the file type name, the distinct target
 * identities and the distinct lexical names. Two seeds in one file with the same candidates share
 * cached hits even when their caret offsets differ.
 */
private fun NesSemanticCaretSeed.toUsageSearchKey(): UsageSearchCacheKey {
    val languageId = currentFileType.name
    val semanticTargetIdentities =
        candidates
            .flatMap { candidate -> candidate.resolvedTargets.map(NesResolvedTargetCandidate::identity) }
            .distinct()
    val lexicalTerms =
        candidates
            .filter { it.canUseAsLexicalTerm }
            .map { it.name }
            .distinct()
    return UsageSearchCacheKey(
        currentFilePath,
        languageId,
        semanticTargetIdentities,
        lexicalTerms,
    )
}

/**
 * Estimates a seed's size for the seed cache from character counts, with 32 added for each
 * candidate and 64 for the seed. Example: a 40-char path, a 20-char line, and one candidate "foo"
 * with one 10-char target identity give 40 + 20 + (3 + 10 + 32) + 64 = 169.
 */
internal fun NesSemanticCaretSeed.weight(): Long {
    val currentFilePathWeight = currentFilePath.length.toLong()
    val currentLineTextWeight = currentLineText.length.toLong()
    val candidatesWeight =
        candidates.sumOf { candidate ->
            candidate.name.length.toLong() +
                candidate.resolvedTargets.sumOf { target -> target.identity.length.toLong() } +
                32L
        }
    return currentFilePathWeight + currentLineTextWeight + candidatesWeight + 64L
}

/**
 * Sort rank for hit files, where lower comes first in rankUsageDescriptors. Test sources also
 * count as source content, so the first branch excludes them to give 0 for production sources, 1
 * for tests and 2 for everything else.
 */
private fun ProjectFileIndex.priorityOf(file: VirtualFile): Int =
    when {
        isInSourceContent(file) && !isInTestSourceContent(file) -> 0
        isInTestSourceContent(file) -> 1
        else -> 2
    }

/**
 * Project-scoped service that collects semantic definition and usage context near the caret.
 */
@Service(Service.Level.PROJECT)
class NesNearCaretSemanticContextService(
  internal val project: Project,
  private val scope: CoroutineScope,
) : Disposable {
  /**
   * Seeds keyed by seed key; an entry expires 60 seconds after its last read or write.
   */
  private val seedCache: Cache<NesSemanticSeedKey, NesSemanticCaretSeed> = Caffeine.newBuilder()
    .maximumWeight(SEED_MAX_WEIGHT)
    .weigher(NesSemanticCaretSeedWeigher)
    .expireAfterAccess(60.seconds.inWholeSeconds, TimeUnit.SECONDS)
    .build()

  /**
   * Raw hit lists shared by seeds with equal UsageSearchCacheKey values; an entry expires 30
   * seconds after its last access.
   */
  private val rawUsageHitCache: Cache<UsageSearchCacheKey, UsageSearchResult> = Caffeine.newBuilder()
    .maximumWeight(RAW_USAGE_MAX_WEIGHT)
    .weigher(NesUsageSearchWeigher)
    .expireAfterAccess(30.seconds.inWholeSeconds, TimeUnit.SECONDS)
    .build()

  /**
   * Ranked and capped descriptor snapshots per seed key; an entry expires 20 seconds after its
   * last access.
   */
  private val preparedSnapshotCache: Cache<NesSemanticSeedKey, PreparedSemanticSnapshot> = Caffeine.newBuilder()
    .maximumWeight(PREPARED_SNAPSHOT_MAX_WEIGHT)
    .weigher(NesPreparedSnapshotWeigher)
    .expireAfterAccess(20.seconds.inWholeSeconds, TimeUnit.SECONDS)
    .build()

  /**
   * At most one entry per seed key. Each computation removes its own entry when it ends, and
   * schedulePreparedSnapshot is the only code that adds entries.
   */
  private val inFlight = ConcurrentHashMap<NesSemanticSeedKey, InFlightComputation>()

  init {
    // On low memory all three caches are cleared. The registration uses this service as parent, so
    // it ends when the service is disposed.
    LowMemoryWatcher.register({ dispose() }, this)
    scope.launch {
      // collectLatest cancels the handling of the previous hint when a new one arrives.
      // Computations started through scope.async keep running, and only the handler's awaits and
      // its pause are cancelled.
      NextEditTemporalHistoryPipeline.getInstance(project).semanticWarmupHints.collectLatest { hint ->
        NesSemanticWarmupHintHandler(this@NesNearCaretSemanticContextService)(hint)
      }
    }
  }

  /**
   * Clears the caches only; inFlight entries and running computations are left alone.
   */
  override fun dispose() {
    preparedSnapshotCache.invalidateAll()
    rawUsageHitCache.invalidateAll()
    seedCache.invalidateAll()
  }

  /**
   * Returns at most maxItems definition chunks from the prepared snapshot, or an empty list in
   * dumb mode or when no seed resolves. maxItems must not be negative, since take rejects negative
   * counts.
   */
  suspend fun collectDefinitions(
    request: BackendNextEditRequest,
    maxItems: Int,
  ): List<NesContextItem.DefinitionChunk> {
    if (maxItems == 0) {
      return emptyList()
    }

    val snapshot = collectPreparedSnapshot(request) ?: return emptyList()
    return materializeDefinitionChunks(prepared = snapshot, maxItems = maxItems)
  }

  /**
   * Works like collectDefinitions but for usages. Both methods share one prepared snapshot, so a
   * second call for the same request is normally served from the caches.
   */
  suspend fun collectUsages(
    request: BackendNextEditRequest,
    maxItems: Int,
  ): List<NesContextItem.UsageChunk> {
    if (maxItems == 0) {
      return emptyList()
    }

    val snapshot = collectPreparedSnapshot(request) ?: return emptyList()
    return materializeUsageChunks(prepared = snapshot, maxItems = maxItems)
  }

  /**
   * Returns a cached snapshot or waits briefly for a fresh one, using the request's trigger
   * policy. A cached snapshot with usages is final. Otherwise a computation that allows lexical
   * fallback is scheduled, unless the policy forbids inline fallback or a fallback was already
   * tried.
   */
  private suspend fun collectPreparedSnapshot(
    request: BackendNextEditRequest,
  ): PreparedSemanticSnapshot? {
    if (DumbService.isDumb(project)) {
      return null
    }

    val seed = resolveSeed(request) ?: return null
    val cached = preparedSnapshotCache.getIfPresent(seed.key)
    val policy = SemanticRequestPolicy.forTrigger(request.triggerReason)
    val isValidHit = cached != null && cached.usages.isNotEmpty()
    // Example: cached usages empty, allowInlineLexicalFallback true and no fallback tried yet, so
    // the code goes on. Empty usages with lexicalFallbackAttempted true returns the cached value,
    // because the search would repeat.
    if (isValidHit || !policy.allowInlineLexicalFallback || cached?.lexicalFallbackAttempted == true) {
      return cached
    }

    val inFlightDeferred = schedulePreparedSnapshot(
      seed = seed,
      allowLexicalFallback = true,
    )
    // Without waitForFreshData the caller gets the older value, possibly null, and the scheduled
    // computation fills the cache for later calls.
    if (!policy.waitForFreshData) {
      return cached
    }

    // On timeout the deferred keeps running in the service scope. The cache is read again in case
    // another computation stored a snapshot meanwhile, and the older value is the last resort.
    return withTimeoutOrNull(policy.waitBudgetMs.milliseconds) {
      inFlightDeferred.await()
    } ?: preparedSnapshotCache.getIfPresent(seed.key) ?: cached
  }

  /**
   * Lock-free get-or-create on inFlight. An existing computation is reused unless the caller needs
   * lexical fallback and that computation lacks it. In that case the entry is replaced by an
   * upgraded computation and the old one is cancelled. A lost race on putIfAbsent or replace loops
   * and reads the map again.
   */
  private fun schedulePreparedSnapshot(
    seed: NesSemanticCaretSeed,
    allowLexicalFallback: Boolean,
  ): Deferred<PreparedSemanticSnapshot> {
    while (true) {
      val existing = inFlight[seed.key]
      if (existing == null) {
        val created = createInFlightComputation(
          seed = seed,
          allowLexicalFallback = allowLexicalFallback,
        )
        // Deferreds are lazy, so a computation that loses this race is never started and is just
        // discarded.
        if (inFlight.putIfAbsent(seed.key, created) == null) {
          created.deferred.start()
          return created.deferred
        }
        continue
      }

      if (!allowLexicalFallback || existing.allowLexicalFallback) {
        return existing.deferred
      }

      // A finished computation can stay in the map until its finally block removes it. Removing it
      // here lets the next pass create the upgraded one.
      if (existing.deferred.isCompleted) {
        inFlight.remove(seed.key, existing)
        continue
      }

      val upgraded = createInFlightComputation(
        seed = seed,
        allowLexicalFallback = true,
      )
      // Cancelling the old deferred makes its awaiters, such as the first await in warmFromHint,
      // fail with CancellationException.
      if (inFlight.replace(seed.key, existing, upgraded)) {
        existing.deferred.cancel()
        upgraded.deferred.start()
        return upgraded.deferred
      }
    }
  }

  /**
   * handle is assigned in also before the lazy deferred can start, so the finally block always
   * sees it.
   */
  private fun createInFlightComputation(
    seed: NesSemanticCaretSeed,
    allowLexicalFallback: Boolean,
  ): InFlightComputation {
    lateinit var handle: InFlightComputation
    return InFlightComputation(
      allowLexicalFallback = allowLexicalFallback,
      deferred = scope.async(start = CoroutineStart.LAZY) {
        try {
          computePreparedSnapshot(
            seed = seed,
            allowLexicalFallback = allowLexicalFallback,
          )
        }
        finally {
          // The two-argument remove deletes the entry only while it still maps to this
          // computation, so an upgraded replacement put by schedulePreparedSnapshot stays in
          // place.
          inFlight.remove(seed.key, handle)
        }
      },
    ).also { handle = it }
  }

  /**
   * Builds definitions first and then usages, reusing cached raw hits when canServe accepts them
   * for this fallback mode. Both the raw hits and the snapshot are cached only when isCacheable
   * says so, and the snapshot keeps the six best-ranked usages.
   */
  private suspend fun computePreparedSnapshot(
    seed: NesSemanticCaretSeed,
    allowLexicalFallback: Boolean,
  ): PreparedSemanticSnapshot {
    val definitions = computeDefinitionDescriptors(seed)
    val usageSearchKey = seed.toUsageSearchKey()
    val cachedUsageResult = rawUsageHitCache.getIfPresent(usageSearchKey)
    val usageResult = cachedUsageResult
      ?.takeIf { it.canServe(allowLexicalFallback = allowLexicalFallback) }
      ?: computeUsageSearchResult(
        seed = seed,
        allowLexicalFallback = allowLexicalFallback,
      )
    if (usageResult.isCacheable()) {
      rawUsageHitCache.put(usageSearchKey, usageResult)
    }
    val prepared = PreparedSemanticSnapshot(
      definitions = definitions,
      usages = rankUsageDescriptors(
        currentLineText = seed.currentLineText,
        hits = usageResult.hits,
      ).take(MAX_PREPARED_USAGES),
      lexicalFallbackAttempted = usageResult.lexicalFallbackAttempted,
    )
    if (usageResult.isCacheable()) {
      preparedSnapshotCache.put(seed.key, prepared)
    }
    return prepared
  }

  /**
   * Background warmup for a hint. The first pass runs without lexical fallback. If it finds no
   * usages and no fallback was tried, the code pauses and then asks for the upgraded computation.
   * During dumb mode the whole call is retried once indexing ends.
   */
  internal suspend fun warmFromHint(hint: SemanticWarmupHint) {
    if (DumbService.isDumb(project)) {
      // runWhenSmart takes a plain callback, so the suspend call is launched in the service scope.
      DumbService.getInstance(project).runWhenSmart {
        scope.launch {
          warmFromHint(hint)
        }
      }
      return
    }

    val seed = resolveSeed(hint) ?: return
    val existing = schedulePreparedSnapshot(seed, allowLexicalFallback = false).await()
    val hasLexicalSignal = existing.usages.isNotEmpty() || existing.lexicalFallbackAttempted
    if (hasLexicalSignal) {
      return
    }

    delay(QUIET_BEFORE_LEXICAL_FALLBACK_MS.milliseconds)
    schedulePreparedSnapshot(seed, allowLexicalFallback = true).await()
  }

  /**
   * Rejects a request whose PSI file or virtual file is no longer valid before taking a read
   * action.
   */
  private suspend fun resolveSeed(
    request: BackendNextEditRequest,
  ): NesSemanticCaretSeed? {
    if (!request.psiFile.isValid || request.psiFile.virtualFile?.isValid != true) {
      return null
    }

    return readAction {
      resolveSeed(
        document = request.editor.document,
        psiFile = request.psiFile,
        caretOffset = request.caretOffset,
      )
    }
  }

  /**
   * Finds the hint's file by path and prefers the PSI-backed document, falling back to the file's
   * document. A null at any step gives no seed.
   */
  private suspend fun resolveSeed(
    hint: SemanticWarmupHint,
  ): NesSemanticCaretSeed? {
    return readAction {
      val file = findVirtualFileByPath(hint.path.value) ?: return@readAction null
      val psiFile = PsiManager.getInstance(project).findFile(file) ?: return@readAction null
      val document = PsiDocumentManager.getInstance(project).getDocument(psiFile)
        ?: FileDocumentManager.getInstance().getDocument(file)
        ?: return@readAction null

      resolveSeed(
        document = document,
        psiFile = psiFile,
        caretOffset = hint.offset,
      )
    }
  }

  /**
   * Returns the cached seed for the computed key, or collects and caches a new one. A null key or
   * a null collected seed gives null and caches nothing.
   */
  private fun resolveSeed(
    document: Document,
    psiFile: com.intellij.psi.PsiFile,
    caretOffset: Int,
  ): NesSemanticCaretSeed? {
    val seedKey = NesSemanticSeedKey.compute(
      document = document,
      psiFile = psiFile,
      caretOffset = caretOffset,
    ) ?: return null

    seedCache.getIfPresent(seedKey)?.let { return it }
    val seed = collectSemanticCaretSeed(
      document = document,
      psiFile = psiFile,
      caretOffset = caretOffset,
    ) ?: return null
    seedCache.put(seed.key, seed)
    return seed
  }

  /**
   * Walks candidates and their resolved targets in order, keeps the first descriptor for each
   * dedupe key and stops at six. Each target uses its own short read action, with cancellation
   * checked between targets.
   */
  private suspend fun computeDefinitionDescriptors(
    seed: NesSemanticCaretSeed,
  ): List<DefinitionHitDescriptor> {
    val seen = LinkedHashSet<String>()
    val definitions = mutableListOf<DefinitionHitDescriptor>()

    for (candidate in seed.candidates) {
      currentCoroutineContext().ensureActive()
      // The inner break at the limit ends only the target loop; this check then ends the outer
      // loop.
      if (definitions.size >= MAX_PREPARED_DEFINITIONS) {
        return definitions
      }

      for ((_, pointer) in candidate.resolvedTargets) {
        currentCoroutineContext().ensureActive()
        val descriptor = readAction {
          buildDefinitionDescriptor(seed = seed, target = pointer.element)
        } ?: continue

        if (seen.add(descriptor.dedupeKey())) {
          definitions += descriptor
          if (definitions.size >= MAX_PREPARED_DEFINITIONS) {
            break
          }
        }
      }
    }

    return definitions
  }

  /**
   * The lexical word search runs only when reference search found nothing and the caller allows
   * it, and only then is lexicalFallbackAttempted true.
   */
  private suspend fun computeUsageSearchResult(
    seed: NesSemanticCaretSeed,
    allowLexicalFallback: Boolean,
  ): UsageSearchResult {
    val semanticHits = collectSemanticUsageHits(seed)
    if (semanticHits.isNotEmpty() || !allowLexicalFallback) {
      return UsageSearchResult(
        hits = semanticHits.values.toList(),
        lexicalFallbackAttempted = false,
      )
    }

    val lexicalHits = collectLexicalUsageHits(seed)
    return UsageSearchResult(
      hits = lexicalHits.values.toList(),
      lexicalFallbackAttempted = true,
    )
  }

  /**
   * Runs a reference search once per distinct target identity. The scope is the target's code
   * usage scope narrowed to the project. Hits in the current file or the target's own file are
   * skipped, with at most two per target and twelve overall, and insertion order follows the
   * candidate order.
   */
  private suspend fun collectSemanticUsageHits(
    seed: NesSemanticCaretSeed,
  ): LinkedHashMap<String, UsageHitDescriptor> {
    val searchHelper = PsiSearchHelper.getInstance(project)
    val seenTargets = HashSet<String>()
    val usages = LinkedHashMap<String, UsageHitDescriptor>()

    for (candidate in seed.candidates) {
      currentCoroutineContext().ensureActive()
      for ((targetIdentity, pointer) in candidate.resolvedTargets) {
        currentCoroutineContext().ensureActive()
        if (usages.size >= RAW_USAGE_RESULT_LIMIT) {
          return LinkedHashMap(usages)
        }
        if (!seenTargets.add(targetIdentity)) {
          continue
        }

        val hits = readAction {
          val target = pointer.element ?: return@readAction null
          val searchScope = PsiSearchHelper.getInstance(project)
            .getCodeUsageScope(target)
            .intersectWith(GlobalSearchScope.projectScope(project))
          // The intersection may return a non-global scope; only global scopes are searched here.
          if (searchScope !is GlobalSearchScope) {
            return@readAction null
          }
          if (!isCheapEnoughToSearch(searchHelper, candidate.name, searchScope, target.containingFile)) {
            return@readAction null
          }

          val preparedTarget = SemanticTargetSearchData(
            target = target,
            scope = searchScope,
            targetFilePath = target.getTopLevelFilePath(),
          )
          val occurrences = mutableListOf<UsageHitDescriptor>()

          // Returning false from the Processor stops the search early.
          ReferencesSearch.search(preparedTarget.target, preparedTarget.scope)
            .forEach(
              Processor { reference ->
                ProgressManager.checkCanceled()
                if (occurrences.size >= MAX_RAW_HITS_PER_TARGET) {
                  return@Processor false
                }

                // rangeInElement is relative to the element, so it is shifted to file offsets
                // before being mapped from injected to host text.
                val hostRange = reference.rangeInElement.shiftRight(reference.element.textRange.startOffset)
                  .toHostRange(reference.element)
                  ?: return@Processor true
                val descriptor = buildUsageDescriptor(
                  seed = seed,
                  target = reference.element,
                  hostRange = hostRange,
                ) ?: return@Processor true

                if (preparedTarget.targetFilePath != null && descriptor.filepath == preparedTarget.targetFilePath) {
                  return@Processor true
                }

                // The search may call this processor from several threads at once.
                synchronized(occurrences) {
                  // The size is checked again under the lock because other threads may have added
                  // hits. The returned false stops the search once the limit is reached.
                  if (occurrences.size < MAX_RAW_HITS_PER_TARGET) occurrences += descriptor
                  occurrences.size < MAX_RAW_HITS_PER_TARGET
                }
              }
            )

          occurrences
        } ?: continue

        // putIfAbsent keeps the first hit for each dedupe key across targets.
        for (hit in hits) {
          usages.putIfAbsent(hit.dedupeKey(), hit)
          if (usages.size >= RAW_USAGE_RESULT_LIMIT) {
            return LinkedHashMap(usages)
          }
        }
      }
    }

    return LinkedHashMap(usages)
  }

  /**
   * Word search over project files of the current file type, for the distinct names marked
   * canUseAsLexicalTerm. Occurrences in code are kept only when they are in another file of the
   * same type that is not ignored, up to twelve in total.
   */
  private suspend fun collectLexicalUsageHits(
    seed: NesSemanticCaretSeed,
  ): LinkedHashMap<String, UsageHitDescriptor> {
    val searchHelper = PsiSearchHelper.getInstance(project)
    val searchScope = GlobalSearchScope.getScopeRestrictedByFileTypes(
      GlobalSearchScope.projectScope(project),
      seed.currentFileType,
    )
    val lexicalNames = seed.candidates
      .asSequence()
      .filter { it.canUseAsLexicalTerm }
      .map { it.name }
      .distinct()
      .toList()
    if (lexicalNames.isEmpty()) {
      return LinkedHashMap()
    }

    val usages = LinkedHashMap<String, UsageHitDescriptor>()
    for (name in lexicalNames) {
      currentCoroutineContext().ensureActive()
      if (usages.size >= RAW_USAGE_RESULT_LIMIT) {
        break
      }
      // With no PSI file passed, the cost check looks only at the name and the restricted scope.
      if (!isCheapEnoughToSearch(searchHelper, name, searchScope, psiFile = null)) {
        continue
      }

      searchHelper.processElementsWithWord(
        { occurrence, offsetInElement ->
          ProgressManager.checkCanceled()
          // Early stop outside the lock; the binding check is in the synchronized block below.
          if (usages.size >= RAW_USAGE_RESULT_LIMIT) {
            return@processElementsWithWord false
          }

          val topLevelFile = InjectedLanguageManager.getInstance(project).getTopLevelFile(occurrence)
          val virtualFile = topLevelFile.virtualFile ?: return@processElementsWithWord true
          if (virtualFile.fileType != seed.currentFileType) {
            return@processElementsWithWord true
          }
          if (virtualFile.path == seed.currentFilePath || IgnoredUtils.isIgnored(virtualFile)) {
            return@processElementsWithWord true
          }

          // The hit starts at the word offset and is clamped to the element's end. An element at
          // 100..103 with offsetInElement 1 and a 5-char name gives start 101 and end 101 + min(5,
          // 2) = 103.
          val start = occurrence.textRange.startOffset + offsetInElement
          val end = start + minOf(name.length, occurrence.textRange.endOffset - start)
          // An offset at or past the element's end gives an empty range, which is skipped.
          if (end <= start) {
            return@processElementsWithWord true
          }
          val hostRange = TextRange(start, end).toHostRange(occurrence) ?: return@processElementsWithWord true
          val descriptor = buildUsageDescriptor(
            seed = seed,
            target = occurrence,
            hostRange = hostRange,
          ) ?: return@processElementsWithWord true

          // The search may call this processor from several threads at once.
          synchronized(usages) {
            if (usages.size < RAW_USAGE_RESULT_LIMIT) usages.putIfAbsent(descriptor.dedupeKey(), descriptor)
            usages.size < RAW_USAGE_RESULT_LIMIT
          }
        },
        searchScope,
        name,
        UsageSearchContext.IN_CODE,
        true,
      )
    }

    return LinkedHashMap(usages)
  }

  /**
   * Records a definition as a line range of its top-level host file. Returns null for null,
   * invalid or ignored targets, files without a document or path, and targets close to the caret
   * in the current file.
   */
  private fun buildDefinitionDescriptor(
    seed: NesSemanticCaretSeed,
    target: PsiElement?,
  ): DefinitionHitDescriptor? {
    if (target == null || !target.isValid) {
      return null
    }

    val topLevelFile = InjectedLanguageManager.getInstance(project).getTopLevelFile(target)
    val virtualFile = topLevelFile.virtualFile ?: target.containingFile?.virtualFile ?: return null
    if (!virtualFile.isValid || IgnoredUtils.isIgnored(virtualFile)) {
      return null
    }

    val document = PsiDocumentManager.getInstance(project).getDocument(topLevelFile)
      ?: FileDocumentManager.getInstance().getDocument(virtualFile)
      ?: return null
    if (document.lineCount == 0) {
      return null
    }

    val definitionRange = target.textRange.toHostRange(target)
    val targetStart = definitionRange?.startOffset ?: target.textRange.startOffset
    // Clamping to textLength - 1, or to 0 for empty text, keeps getLineNumber within the document.
    val targetLine = document.getLineNumber(targetStart.coerceIn(0, maxOf(0, document.textLength - 1)))
    if (
      virtualFile.path == seed.currentFilePath &&
      abs(targetLine - seed.caretLine) <= DEFINITION_MIN_DISTANCE_LINES
    ) {
      return null
    }

    val startLine = max(0, targetLine - 2)
    val endLine = min(document.lineCount - 1, targetLine + DEFINITION_CONTEXT_LINES)
    val filepath = virtualFile.nextEditLoggingPath(project) ?: return null
    return DefinitionHitDescriptor(
      filepath = filepath,
      fileUrl = virtualFile.url,
      startLine = startLine,
      endLine = endLine,
      timestamp = virtualFile.timeStamp,
      filePriority = ProjectFileIndex.getInstance(project).priorityOf(virtualFile),
    )
  }

  /**
   * Records a usage as a range of eight lines on each side of the matched line, in a host file
   * other than the current one. It also stores the matched line's text, which rankUsageDescriptors
   * uses.
   */
  private fun buildUsageDescriptor(
    seed: NesSemanticCaretSeed,
    target: PsiElement,
    hostRange: TextRange,
  ): UsageHitDescriptor? {
    val topLevelFile = InjectedLanguageManager.getInstance(project).getTopLevelFile(target)
    val virtualFile = topLevelFile.virtualFile ?: return null
    if (!virtualFile.isValid || virtualFile.path == seed.currentFilePath || IgnoredUtils.isIgnored(virtualFile)) {
      return null
    }

    val document = PsiDocumentManager.getInstance(project).getDocument(topLevelFile)
      ?: FileDocumentManager.getInstance().getDocument(virtualFile)
      ?: return null
    if (document.lineCount == 0) {
      return null
    }

    val targetLine = document.getLineNumber(
      if (document.textLength == 0) 0 else hostRange.startOffset.coerceIn(0, document.textLength - 1)
    )
    val startLine = max(0, targetLine - USAGE_CONTEXT_LINES)
    val endLine = min(document.lineCount - 1, targetLine + USAGE_CONTEXT_LINES)
    val filepath = virtualFile.nextEditLoggingPath(project) ?: return null
    return UsageHitDescriptor(
      filepath = filepath,
      fileUrl = virtualFile.url,
      startLine = startLine,
      endLine = endLine,
      matchedLine = targetLine,
      matchedLineText = document.getLineText(targetLine),
      filePriority = ProjectFileIndex.getInstance(project).priorityOf(virtualFile),
      timestamp = virtualFile.timeStamp,
    )
  }

  /**
   * Sort order: file priority ascending, then newer file timestamps first, then lines whose
   * trimmed text equals the current line, because false sorts before true. The sort is stable, so
   * ties keep the search order.
   */
  private fun rankUsageDescriptors(
    currentLineText: String,
    hits: List<UsageHitDescriptor>,
  ): List<UsageHitDescriptor> {
    return hits.sortedWith(
      compareBy<UsageHitDescriptor> { it.filePriority }
        .thenByDescending { it.timestamp }
        .thenBy { it.matchedLineText.trim() != currentLineText.trim() }
    )
  }

  /**
   * take is applied before mapping, so a dropped descriptor lowers the count and is not replaced.
   */
  private suspend fun materializeDefinitionChunks(
    prepared: PreparedSemanticSnapshot,
    maxItems: Int,
  ): List<NesContextItem.DefinitionChunk> {
    // Line ranges were recorded earlier. A hit whose file has since lost those lines is skipped.
    return prepared.definitions.take(maxItems).mapNotNull { descriptor ->
      readAction {
        materializeDefinitionChunk(descriptor)
      }
    }
  }

  private suspend fun materializeUsageChunks(
    prepared: PreparedSemanticSnapshot,
    maxItems: Int,
  ): List<NesContextItem.UsageChunk> {
    return prepared.usages.take(maxItems).mapNotNull { descriptor ->
      readAction {
        materializeUsageChunk(descriptor)
      }
    }
  }

  /**
   * Reads the stored line range from the file's current document. Ranges past the end and blank
   * text give null; startLine never exceeds endLine because of how the descriptors are built.
   */
  private fun materializeDefinitionChunk(descriptor: DefinitionHitDescriptor): NesContextItem.DefinitionChunk? {
    val document = documentForDescriptor(
      path = descriptor.filepath,
      fileUrl = descriptor.fileUrl,
    ) ?: return null
    if (descriptor.endLine >= document.lineCount) return null
    val text = document.getText(
      TextRange(
        document.getLineStartOffset(descriptor.startLine),
        document.getLineEndOffset(descriptor.endLine),
      )
    )
    if (text.isBlank()) {
      return null
    }

    return NesContextItem.DefinitionChunk(
      filepath = descriptor.filepath,
      content = text,
      startLine = descriptor.startLine,
      endLine = descriptor.endLine,
    )
  }

  /**
   * Same checks as materializeDefinitionChunk, producing a usage chunk.
   */
  private fun materializeUsageChunk(descriptor: UsageHitDescriptor): NesContextItem.UsageChunk? {
    val document = documentForDescriptor(
      path = descriptor.filepath,
      fileUrl = descriptor.fileUrl,
    ) ?: return null
    if (descriptor.endLine >= document.lineCount) return null
    val text = document.getText(
      TextRange(
        document.getLineStartOffset(descriptor.startLine),
        document.getLineEndOffset(descriptor.endLine),
      )
    )
    if (text.isBlank()) {
      return null
    }

    return NesContextItem.UsageChunk(
      filepath = descriptor.filepath,
      content = text,
      startLine = descriptor.startLine,
      endLine = descriptor.endLine,
    )
  }

  /**
   * The stored URL is tried first, and the logging path is tried if the URL no longer resolves.
   */
  private fun documentForDescriptor(
    path: String,
    fileUrl: String,
  ): Document? {
    val virtualFile = VirtualFileManager.getInstance().findFileByUrl(fileUrl)
      ?: findVirtualFileByPath(path)
      ?: return null
    return FileDocumentManager.getInstance().getDocument(virtualFile)
  }

  /**
   * Relative paths are resolved from the guessed project directory, and absolute paths, or
   * relative ones not found there, through the local file system.
   */
  private fun findVirtualFileByPath(path: String): VirtualFile? {
    val projectRelative = if (!OSAgnosticPathUtil.isAbsolute(path)) {
      project.guessProjectDir()?.findFileByRelativePath(path)
    } else {
      null
    }
    return projectRelative ?: LocalFileSystem.getInstance().findFileByPath(path)
  }

  /**
   * Keeps the range when the element's own file is the top-level file, and otherwise maps injected
   * offsets into host offsets. Control-flow exceptions such as cancellation are rethrown, and any
   * other failure gives null.
   */
  private fun TextRange.toHostRange(element: PsiElement): TextRange? {
    val injectedLanguageManager = InjectedLanguageManager.getInstance(project)
    return try {
      if (injectedLanguageManager.getTopLevelFile(element) == element.containingFile) {
        this
      } else {
        injectedLanguageManager.injectedToHost(element, this)
      }
    }
    catch (e: Exception) {
      rethrowControlFlowException(e)
      null
    }
  }

  /**
   * Returns the filesystem path of the top-level host file for the given target element,
   * falling back to the path of its containing file.
   */
  private fun PsiElement.getTopLevelFilePath(): String? {
    val topLevel = InjectedLanguageManager.getInstance(project).getTopLevelFile(this)
    return topLevel.virtualFile?.path ?: containingFile?.virtualFile?.path
  }

  /**
   * Blank names are never searched. ZERO_OCCURRENCES and TOO_MANY_OCCURRENCES mean no search, and
   * any other cost result allows one.
   */
  private fun isCheapEnoughToSearch(
    searchHelper: PsiSearchHelper,
    name: String,
    scope: GlobalSearchScope,
    psiFile: com.intellij.psi.PsiFile?,
  ): Boolean {
    if (name.isBlank()) {
      return false
    }

    return when (searchHelper.isCheapEnoughToSearch(name, scope, psiFile)) {
      PsiSearchHelper.SearchCostResult.ZERO_OCCURRENCES,
      PsiSearchHelper.SearchCostResult.TOO_MANY_OCCURRENCES -> false
      else -> true
    }
  }

  /**
   * Returns a warmup profile only when the selected provider is OPENAI_COMPATIBLE. The profile
   * comes from the configured schema id and the resolved model name, and any other provider gives
   * null.
   */
  internal fun resolveActiveSemanticWarmupProfile(): NesContextCollectionProfile? =
    run {
      val manager = NextEditProviderSettingsManager.getInstance()
      val state = manager.snapshot
      if (state.selectedProvider.kind != NextEditConfiguredProvider.OPENAI_COMPATIBLE) {
        return@run null
      }

      val resolvedModelName = state.openAiCompatible.resolvedModelName()
      resolveConfiguredOpenAiSchema(
        schemaId = state.openAiCompatible.schemaId,
        modelName = resolvedModelName,
      ).resolveWarmupProfile(resolvedModelName)
    }

  companion object {
    fun getInstance(project: Project): NesNearCaretSemanticContextService = project.service()
  }
}
