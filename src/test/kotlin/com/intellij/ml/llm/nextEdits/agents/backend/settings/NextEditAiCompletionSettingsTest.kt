/*
 * Builds the providers settings page in headless AWT, fills the openai-compatible fields through
 * the Swing components, and checks what NextEditProviderSettingsManager holds after apply.
 * Components are found by walking the component tree and keeping those whose ancestors are all
 * visible, so fields of providers not selected are skipped. The page work runs inside
 * invokeAndWait, and the coroutine scope handed to the page is cancelled once that block returns.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.settings

import com.intellij.ml.llm.nextEdits.agents.backend.ExampleProject
import com.intellij.ml.llm.nextEdits.agents.example.SettingsWindow
import com.intellij.ml.llm.nextEdits.common.settings.NextEditAvailableProvider
import com.intellij.ui.components.JBPasswordField
import com.intellij.ui.components.JBTextField
import java.awt.Component
import java.awt.Container
import java.awt.EventQueue
import javax.swing.JComboBox
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class NextEditAiCompletionSettingsTest {
  companion object {
    init {
      // Set in the companion's init, when the class is first loaded, before this test touches any
      // AWT component.
      System.setProperty("java.awt.headless", "true")
    }
  }

  @Test
  fun `applying the block saves the OpenAI-compatible provider's fields`() {
    val project = ExampleProject().project
    // A SupervisorJob keeps a failing child from cancelling the scope's other children.
    val scope = CoroutineScope(SupervisorJob())
    // invokeAndWait blocks until the block has run on the event thread, so apply has finished
    // before the settings are read below.
    EventQueue.invokeAndWait {
      val page = SettingsWindow.providersPage(project, scope)
      // generateSequence climbs from a component through its parents until parent is null, and
      // every one of them must be visible.
      fun shown(): List<Component> = components(page).filter { c -> generateSequence(c) { it.parent }.all { it.isVisible } }
      // The first visible provider combo is the provider picker.
      val providers = shown().filterIsInstance<JComboBox<NextEditAvailableProvider>>().first()
      providers.selectedItem = (0 until providers.itemCount).map(providers::getItemAt).first { it.id == "openai-compatible" }
      // Destructuring needs at least two editable string combos; the first is taken as the URL and
      // the second as the model.
      val (urlField, modelField) = shown().filterIsInstance<JComboBox<String>>().filter { it.isEditable }
      urlField.selectedItem = "localhost:1"
      // A value without a scheme fails validation with this single message.
      assertEquals(listOf("Enter an http:// or https:// URL with a host"), page.validateAll())
      urlField.selectedItem = "http://127.0.0.1:1/v1"
      modelField.selectedItem = "qwen2.5-coder:7b"
      shown().filterIsInstance<JBPasswordField>().single().text = "secret"
      // The first visible plain text field is max tokens, which is stored as the string `2048`.
      shown().filterIsInstance<JBTextField>().first().text = "2048"
      assertTrue(page.validateAll().isEmpty())
      page.apply()
    }
    scope.cancel()

    val settings = NextEditProviderSettingsManager.getInstance()
    assertEquals("openai-compatible", settings.selectedProvider.id)
    assertEquals("http://127.0.0.1:1/v1", settings.openAiBaseUrl)
    assertEquals("qwen2.5-coder:7b", settings.openAiModel)
    assertEquals("2048", settings.openAiMaxTokens)
    // No schema was chosen on the page; fim.qwen follows from the model name, as in the routing
    // test.
    assertEquals("fim.qwen", settings.openAiSchemaId)
    assertEquals("secret", settings.readOpenAiApiKeyBlocking())
  }

  private fun components(root: Component): List<Component> =
    listOf(root) + ((root as? Container)?.components.orEmpty().flatMap(::components))
}
