/*
 * Pairs a context collection profile with an optional semantic collection plan; by default the
 * profile is a new instance with its own defaults and no plan is set.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.schema.createFrom

import com.intellij.ml.llm.nextEdits.agents.backend.context.NesContextCollectionProfile
import com.intellij.ml.llm.nextEdits.agents.backend.context.semantic.NesSemanticCollectionPlan
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
data class NesSemanticContextProfile(
  val collectionProfile: NesContextCollectionProfile = NesContextCollectionProfile(),
  val collectionPlan: NesSemanticCollectionPlan? = null,
)
