/*
 * Resolves the OpenAI-compatible model name from the snapshot.
 */
@file:JvmName("NextEditProviderSettingsSnapshotKt")

package com.intellij.ml.llm.nextEdits.agents.backend.settings

/**
 * A whitespace-only model counts as blank; a null modelId then yields an empty string.
 */
internal fun NextEditProviderSettingsSnapshot.OpenAiCompatible.resolvedModelName(): String =
  model.ifBlank { modelId?.id.orEmpty() }
