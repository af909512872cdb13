package com.intellij.ml.llm.core.settings

import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.annotations.ApiStatus

/** What a feature's settings rows get from the settings page; [scope] ends when the page closes. */
@ApiStatus.Internal
class ThirdPartyAiProviderFeatureSettingsContext(val project: Project, val scope: CoroutineScope)
