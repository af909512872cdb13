/*
 * Holds helpers shared by the FIM schemas: one token budget policy and a factory that builds
 * case-insensitive model-name matchers.
 */
@file:JvmName("NesPromptSchemaFimKt")

package com.intellij.ml.llm.nextEdits.agents.backend.schema.prompts.fim

import com.intellij.ml.llm.nextEdits.agents.backend.schema.openai.NesOpenAiModelMatcher
import com.intellij.ml.llm.nextEdits.agents.backend.schema.openai.NesOpenAiTokenBudgetPolicy

/**
 * The CodeGeeX, CodeGemma, DeepSeek, Mellum, Qwen, StarCoder and generic schemas all reuse this
 * one instance.
 */
internal val defaultTokenBudgetPolicy = NesOpenAiTokenBudgetPolicy(4096, NesPromptSchemaFim.MAX_FILE_TOKENS, 128)

/**
 * Compiles each pattern with IGNORE_CASE, so mellum and MELLUM match alike.
 */
internal fun modelMatcher(familyId: String, displayName: String, vararg patterns: String): NesOpenAiModelMatcher =
  NesOpenAiModelMatcher(familyId, displayName, patterns.map { Regex(it, RegexOption.IGNORE_CASE) })
