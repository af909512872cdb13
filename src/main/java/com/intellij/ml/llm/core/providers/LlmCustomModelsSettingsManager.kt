package com.intellij.ml.llm.core.providers

import com.intellij.openapi.components.SerializablePersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import kotlinx.serialization.Serializable
import org.jetbrains.annotations.ApiStatus

/** The user's custom model assignments, persisted; an application service. */
@ApiStatus.Internal
@Service(Service.Level.APP)
@State(name = "LlmCustomModelsSettings", storages = [Storage("llmCustomModels.xml")])
class LlmCustomModelsSettingsManager :
  SerializablePersistentStateComponent<LlmCustomModelsSettingsManager.State>(LlmCustomModelsSettingsManager.State()) {

  /** The model chosen for code completion in the editor, if any. */
  var editorModelId: ThirdPartyLLMProfileId?
    get() = state.editorModelId
    set(value) {
      // Replaces the state with a copy, and that new state is what gets persisted.
      updateState { it.copy(editorModelId = value) }
    }

  /**
   * The state is serialized, so the profile id type must be serializable as well.
   */
  @Serializable
  data class State(val editorModelId: ThirdPartyLLMProfileId? = null)
}
