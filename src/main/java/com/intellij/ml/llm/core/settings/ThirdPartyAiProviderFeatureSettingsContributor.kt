package com.intellij.ml.llm.core.settings

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.ui.dsl.builder.Panel
import org.jetbrains.annotations.ApiStatus

/** Adds a feature's rows to the third-party AI provider settings page. */
@ApiStatus.Internal
interface ThirdPartyAiProviderFeatureSettingsContributor {
  val id: String
  val displayName: String

  /** Called on every build of the page. */
  fun createRows(panel: Panel, context: ThirdPartyAiProviderFeatureSettingsContext)

  /**
   * Contributors are found only under this exact name. Renaming it without changing the
   * registrations leaves the page without their rows.
   */
  companion object {
    /** The registered contributors, in registration order; the settings page shows their rows in that order. */
    val EP_NAME: ExtensionPointName<ThirdPartyAiProviderFeatureSettingsContributor> =
      ExtensionPointName("com.intellij.ml.llm.thirdPartyAiProviderFeatureSettingsContributor")
  }
}
