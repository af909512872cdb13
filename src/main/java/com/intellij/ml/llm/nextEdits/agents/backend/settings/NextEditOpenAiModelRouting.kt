/*
 * Maps a user-entered model name to a prompt schema and, when recognised, a model family with its
 * support status.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.settings

import org.jetbrains.annotations.ApiStatus

/**
 * Model/schema routing entry point for OpenAI-compatible flows.
 *
 * Callers should provide model name and let router decide both
 * a selected prompt schema and diagnostic "is this model family actually supported?" signal.
 */
@ApiStatus.Internal
object NextEditOpenAiModelRouting {
  /**
   * fallbackSchemaId is resolved through byId on both non-matching paths and defaults to the
   * DEFAULT schema's id.
   */
  fun routeModel(
    modelName: String,
    fallbackSchemaId: String = NextEditOpenAiPromptSchemas.DEFAULT.id,
  ): NextEditOpenAiModelRoutingResult {
    // Blank or whitespace-only names skip all matching and return the fallback schema with no
    // matched family.
    val normalizedModelName = modelName.trim()
    if (normalizedModelName.isBlank()) {
      return NextEditOpenAiModelRoutingResult(
        schema = NextEditOpenAiPromptSchemas.byId(fallbackSchemaId),
        matchedEntry = null,
      )
    }

    // Any tag after the first colon is dropped before matching, so "qwen3:8b" is matched as
    // "qwen3".
    val normalizedModelBase = normalizedModelName.substringBefore(':')
    // Schemas in OPTIONS take priority: the first whose matcher accepts the name wins, is reported
    // as IMPLEMENTED, and returns immediately.
    NextEditOpenAiPromptSchemas.OPTIONS.forEach { schema ->
      val matcher = schema.matchModelName(normalizedModelBase)
      if (matcher != null) {
        return NextEditOpenAiModelRoutingResult(
          schema = schema,
          matchedEntry = NextEditMatchedModelFamily(
            displayName = matcher.displayName,
            support = NextEditOpenAiModelRoutingSupport.IMPLEMENTED,
          ),
        )
      }
    }

    // This is reached only when no schema matches; the fallback schema is still used, and a
    // recognised family keeps its own support status. firstOrNull makes list order matter:
    // "qwen3-coder-next" fits both the coder and the general Qwen3 patterns, but it reports the
    // coder family because that entry comes first.
    val matchedEntry = unsupportedKnownModelFamilies.firstOrNull { entry -> entry.matches(normalizedModelBase) }

    return NextEditOpenAiModelRoutingResult(
      schema = NextEditOpenAiPromptSchemas.byId(fallbackSchemaId),
      matchedEntry = matchedEntry?.let { entry ->
        NextEditMatchedModelFamily(
          displayName = entry.displayName,
          support = entry.support,
        )
      },
    )
  }

  // This is NOT for generic model families, this is for simple diagnostic only
  private val unsupportedKnownModelFamilies = listOf(
    NextEditOpenAiModelRoutingEntry(
      familyId = "qwen3-coder",
      displayName = "Qwen3-Coder / Qwen3-Coder-Next",
      support = NextEditOpenAiModelRoutingSupport.NOT_IMPLEMENTED,
      patterns = listOf(
        Regex("""\bqwen3(?:\.[\d]+)?-coder(?:-next)?(?:[-_\w.]*)?\b""", RegexOption.IGNORE_CASE),
      ),
    ),
    NextEditOpenAiModelRoutingEntry(
      familyId = "qwen3-general",
      displayName = "Qwen3 / Qwen3.5 / Qwen3.6",
      support = NextEditOpenAiModelRoutingSupport.NOT_IMPLEMENTED,
      patterns = listOf(
        Regex("""\bqwen3(?:\.[\d]+)?(?:[-_][\w.]+)?\b""", RegexOption.IGNORE_CASE),
      ),
    ),
    NextEditOpenAiModelRoutingEntry(
      familyId = "glm",
      displayName = "GLM / CodeGeeX",
      support = NextEditOpenAiModelRoutingSupport.NOT_IMPLEMENTED,
      patterns = listOf(
        Regex("""\bglm(?:[-_ ]?[\d.]+)?(?:[-_][\w.]+)?\b""", RegexOption.IGNORE_CASE),
      ),
    ),
    NextEditOpenAiModelRoutingEntry(
      familyId = "lfm",
      displayName = "Liquid LFM / LFM2",
      support = NextEditOpenAiModelRoutingSupport.NOT_IMPLEMENTED,
      patterns = listOf(
        Regex("""\blfm(?:2(?:\.5)?)?(?:[-_][\w.]+)?\b""", RegexOption.IGNORE_CASE),
      ),
    ),
  )
}
