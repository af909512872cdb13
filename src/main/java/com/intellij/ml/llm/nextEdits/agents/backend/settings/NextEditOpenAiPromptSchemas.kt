/*
 * Wraps each built-in rewrite prompt schema in a NextEditOpenAiPromptSchema whose id, display
 * name, token budget policy, model matchers and request defaults are all read from that same
 * schema object. The wrapped schemas form an ordered options list that serves both id lookup and
 * the settings choices. Lookup by id trims the input and falls back to the Zeta schema when
 * nothing matches. resolveConfiguredOpenAiSchema picks an explicit id first and only otherwise
 * routes by model name, passing the default id as the routing fallback.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.settings

import com.intellij.ml.llm.nextEdits.agents.backend.schema.NesBaseRewritePromptSchema
import com.intellij.ml.llm.nextEdits.agents.backend.schema.NesRewritePromptContext
import com.intellij.ml.llm.nextEdits.agents.backend.schema.RenderablePromptContext
import com.intellij.ml.llm.nextEdits.agents.backend.schema.RenderablePromptSchema
import com.intellij.ml.llm.nextEdits.agents.backend.schema.openai.NesOpenAiSchemaConfig
import com.intellij.ml.llm.nextEdits.agents.backend.schema.prompts.fim.NesPromptSchemaFimCodeGeeX
import com.intellij.ml.llm.nextEdits.agents.backend.schema.prompts.fim.NesPromptSchemaFimCodeGemma
import com.intellij.ml.llm.nextEdits.agents.backend.schema.prompts.fim.NesPromptSchemaFimDeepSeek
import com.intellij.ml.llm.nextEdits.agents.backend.schema.prompts.fim.NesPromptSchemaFimMellum
import com.intellij.ml.llm.nextEdits.agents.backend.schema.prompts.fim.NesPromptSchemaFimQwen
import com.intellij.ml.llm.nextEdits.agents.backend.schema.prompts.fim.NesPromptSchemaFimStarCoder
import com.intellij.ml.llm.nextEdits.agents.backend.schema.prompts.fim.NesPromptSchemaFimSuffix
import com.intellij.ml.llm.nextEdits.agents.backend.schema.prompts.sweep.NesPromptSchemaSweep
import com.intellij.ml.llm.nextEdits.agents.backend.schema.prompts.zeta.NesPromptSchemaZeta
import com.intellij.ml.llm.nextEdits.agents.backend.schema.prompts.zeta.NesPromptSchemaZeta2
import com.intellij.ml.llm.nextEdits.agents.backend.schema.prompts.zeta.NesPromptSchemaZeta21
import kotlinx.coroutines.flow.Flow
import org.jetbrains.annotations.ApiStatus

/**
 * Backend-side OpenAI-compatible schemas.
 *
 * Serves as the registry for schema lookups by id and for the settings UI options list.
 */
@ApiStatus.Internal
object NextEditOpenAiPromptSchemas {
  /**
   * Object properties are initialized in declaration order, so DEFAULT and OPTIONS must stay below
   * the schema fields they reference; moving them above would make them read null.
   */
  val ZETA: NextEditOpenAiPromptSchema = schema(NesPromptSchemaZeta)
  val ZETA_2: NextEditOpenAiPromptSchema = schema(NesPromptSchemaZeta2)
  val ZETA_2_1: NextEditOpenAiPromptSchema = schema(NesPromptSchemaZeta21)
  val SWEEP: NextEditOpenAiPromptSchema = schema(NesPromptSchemaSweep)
  val FIM_QWEN: NextEditOpenAiPromptSchema = schema(NesPromptSchemaFimQwen)
  val FIM_DEEPSEEK: NextEditOpenAiPromptSchema = schema(NesPromptSchemaFimDeepSeek)
  val FIM_STARCODER: NextEditOpenAiPromptSchema = schema(NesPromptSchemaFimStarCoder)
  val FIM_CODEGEEX: NextEditOpenAiPromptSchema = schema(NesPromptSchemaFimCodeGeeX)
  val FIM_CODEGEMMA: NextEditOpenAiPromptSchema = schema(NesPromptSchemaFimCodeGemma)
  val FIM_MELLUM: NextEditOpenAiPromptSchema = schema(NesPromptSchemaFimMellum)
  val FIM_SUFFIX: NextEditOpenAiPromptSchema = schema(NesPromptSchemaFimSuffix)

  val DEFAULT: NextEditOpenAiPromptSchema = ZETA

  /**
   * List order sets the order of settings options and also decides which entry byId returns if two
   * schemas ever share an id, since it takes the first match; FIM_SUFFIX is deliberately listed
   * ahead of the other FIM entries here.
   */
  val OPTIONS: List<NextEditOpenAiPromptSchema> = listOf(
    ZETA,
    ZETA_2,
    ZETA_2_1,
    SWEEP,
    FIM_SUFFIX,
    FIM_QWEN,
    FIM_DEEPSEEK,
    FIM_STARCODER,
    FIM_CODEGEEX,
    FIM_CODEGEMMA,
    FIM_MELLUM,
  )

  /**
   * Never returns null: the id is trimmed and compared case-sensitively, and an empty or unknown
   * id yields DEFAULT.
   */
  fun byId(id: String): NextEditOpenAiPromptSchema {
    val normalizedId = id.trim()
    return OPTIONS.firstOrNull { it.id == normalizedId } ?: DEFAULT
  }

  /**
   * The bounds require one object to be both the rewrite schema and its OpenAI configuration, which
   * is why it is passed as both schema and schemaConfig.
   */
  private fun <Context, Schema> schema(schema: Schema): NextEditOpenAiPromptSchema
    where Context : NesRewritePromptContext, Context : RenderablePromptContext,
          Schema : NesBaseRewritePromptSchema<Context>, Schema : RenderablePromptSchema<Flow<String>, Context>,
          Schema : NesOpenAiSchemaConfig {
    // The id stored here is the schema's type, which is what byId matches against.
    return NextEditOpenAiPromptSchemaImpl(
      id = schema.type,
      displayName = schema.openAiDisplayName,
      schema = schema,
      tokenBudgetPolicy = schema.openAiTokenBudgetPolicy,
      modelMatchers = schema.openAiModelMatchers,
      requestDefaults = schema.openAiRequestDefaults,
      schemaConfig = schema,
    )
  }
}

/**
 * Precedence:
 * 1. Local schema override if the user selected one explicitly.
 * 2. Model-name routing for built-in defaults.
 */
@ApiStatus.Internal
fun resolveConfiguredOpenAiSchema(schemaId: String, modelName: String): NextEditOpenAiPromptSchema {
  // A whitespace-only id such as "  " trims to "", which takeIf turns into null, so it counts as
  // unset and model routing runs instead.
  val explicitSchemaId = schemaId.trim().takeIf(String::isNotEmpty)
  if (explicitSchemaId != null) {
    // A non-blank but unknown id does not fall through to model routing; byId silently returns
    // DEFAULT.
    return NextEditOpenAiPromptSchemas.byId(explicitSchemaId)
  }
  return NextEditOpenAiModelRouting.routeModel(modelName, NextEditOpenAiPromptSchemas.DEFAULT.id).schema
}
