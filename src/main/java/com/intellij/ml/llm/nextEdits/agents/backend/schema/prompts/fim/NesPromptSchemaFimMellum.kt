/*
 * Builds a Mellum prompt as a single string. An optional filename header line comes first, then
 * the StarCoder-marker prompt in suffix-prefix-middle order, and no separate suffix is returned.
 * The OpenAI config matches Mellum model names, and isNonBaseVariant flags names that carry a
 * thinking or instruct tag.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.schema.prompts.fim

import com.intellij.ml.llm.nextEdits.agents.backend.schema.openai.NesOpenAiModelMatcher
import com.intellij.ml.llm.nextEdits.agents.backend.schema.openai.NesOpenAiSchemaConfig
import com.intellij.ml.llm.nextEdits.agents.backend.schema.openai.NesOpenAiTokenBudgetPolicy
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
object NesPromptSchemaFimMellum : NesPromptSchemaFim(
  id = "fim.mellum",
  promptBuilder = { ctx: NesPromptSchemaFim.FimContext ->
    val sb = StringBuilder()
    if (ctx.filepath.isNotEmpty()) {
      // Skipped when filepath is empty, so no bare tag is sent. For src/A.kt the first line reads
      // <filename>src/A.kt.
      sb.append("<filename>").append(ctx.filepath).append('\n')
    }
    val prompt = SpmTemplate(StarcoderMarkers)(ctx)
    sb.append(prompt.first)
    sb.toString() to null
  }
),
                                   NesOpenAiSchemaConfig {

  override val openAiDisplayName: String = "(fim) Mellum"
  override val openAiTokenBudgetPolicy: NesOpenAiTokenBudgetPolicy = defaultTokenBudgetPolicy
  override val openAiModelMatchers: List<NesOpenAiModelMatcher> = listOf(
    modelMatcher(
      "mellum", "JetBrains Mellum",
      "\\bmellum\\b", "\\bmellum2\\b", "\\bjetbrains[-_/ ]mellum\\b"
    )
  )

  // mellum-instruct and mellum_thinking-v2 match. mellumthinking does not, because a dash or
  // underscore must come before the tag.
  private val nonBaseVariantRegex = Regex("[-_](?:thinking|instruct)(?:[-_]|$)", RegexOption.IGNORE_CASE)

  fun isNonBaseVariant(modelName: String): Boolean = nonBaseVariantRegex.containsMatchIn(modelName)
}
