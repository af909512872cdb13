/*
 * Writes legacy third-party settings (a provider's URL and key, and an editor model), opens a
 * project, and checks that they become an openai-compatible next-edit assignment whose schema
 * follows from the model name. After the editor model changes, a second project is opened and must
 * not migrate again: the assignment stays the first one. The companion's init points the config
 * path at a new temp directory when the class loads, so the stored state starts empty.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.settings.migration

import com.intellij.ml.llm.nextEdits.agents.backend.settings.NextEditProviderSettingsManager
import com.intellij.ml.llm.nextEdits.agents.example.ExampleCommands
import com.intellij.ml.llm.nextEdits.agents.example.ExampleHost
import com.intellij.ml.llm.nextEdits.agents.example.ThirdPartyCommands
import kotlin.io.path.createTempDirectory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ThirdPartyCompletionSettingsMigrationTest {
  companion object {
    init {
      System.setProperty("idea.config.path", createTempDirectory("config").toString())
    }
  }

  @Test
  fun `a legacy editor model is migrated at the first project open only`() {
    // What an older version left behind: an OpenAI API model with its address and key.
    ThirdPartyCommands.set("core.OpenAIAPI.url", "http://127.0.0.1:1/v1")
    ThirdPartyCommands.set("core.OpenAIAPI.apiKey", "sk-legacy")
    // The editor model has the form provider/model; its provider part names the entry whose URL
    // and key are copied.
    ThirdPartyCommands.set("core.editorModel", "OpenAIAPI/codegemma:2b")
    val migrated = "next edit assignment: provider OpenAIAPI, model OpenAIAPI/codegemma:2b, schema fim.codegemma, " +
                   "base URL http://127.0.0.1:1/v1\nlegacy model migration done: true"

    // Migration runs as the project opens.
    val commands = ExampleCommands(ExampleHost.openProject(createTempDirectory("project").toString()))
    val output = commands.run("third-party", emptyList())
    // codegemma:2b routes to fim.codegemma, and the flag reports that migration is done.
    assertTrue(output.endsWith(migrated), output)
    // The copied URL and key alone are enough for READY.
    assertEquals("openai-compatible: READY", commands.run("status", emptyList()))
    // The copied connection's request names the migrated model.
    assertEquals("codegemma:2b", NextEditProviderSettingsManager.getInstance().snapshot.openAiCompatible.model)

    // A new editor model after migration has already run.
    ThirdPartyCommands.set("core.editorModel", "Ollama/zeta")
    val reopened = ExampleCommands(ExampleHost.openProject(createTempDirectory("project").toString()))
    // The last three lines show the new editor model but the old assignment and the done flag, so
    // opening another project migrated nothing.
    assertEquals("editor model: Ollama/zeta\n$migrated", reopened.run("third-party", emptyList()).lines().takeLast(3).joinToString("\n"))
  }
}
