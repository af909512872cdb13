/*
 * Runs the example from the command line. main opens the given folder as a project through
 * ExampleHost, then passes the command and its remaining arguments to ExampleCommands.run, which
 * returns the text that main prints. Registration happens on the first openProject call, so host
 * selectors are added only when the command is "settings". Commands read and write provider
 * settings through the NextEditProviderSettings service and NextEditProviderSettingsManager, and
 * ask NesAgentSelector about providers. set hands names it does not know to ThirdPartyCommands.
 */
package com.intellij.ml.llm.nextEdits.agents.example

import com.intellij.internal.statistic.eventLog.StatisticsEventLog
import com.intellij.ml.llm.nextEdits.agents.backend.settings.MercuryMode
import com.intellij.ml.llm.nextEdits.agents.backend.settings.NextEditProviderSettingsManager
import com.intellij.ml.llm.nextEdits.backend.provider.agent.NesAgentSelector
import com.intellij.ml.llm.nextEdits.backend.settings.NextEditProviderSettings
import com.intellij.ml.llm.nextEdits.common.settings.NextEditAvailableProvider
import com.intellij.ml.llm.nextEdits.common.settings.NextEditProviderConnectionState
import com.intellij.ml.llm.nextEdits.common.settings.NextEditProviderConnectionStatus
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Printed to stderr when fewer than two arguments are given, and returned as the output of any
 * unknown command.
 */
private const val USAGE = """usage: <project folder> <command> [arguments]
  providers                 list the available next edit providers
  status                    print the selected provider's offline connection status
  select <provider id>      select a provider
  suggest <file> <line:column> [trigger reason] [--before <older file>] [--visited <file:line>]...
          [--clipboard <text>] [--lookup <item,item,...>]
                            ask the selected provider for a next edit at that point of a project file,
                            after the edit from the older version, visits, clipboard and completion popup
  verify                    check the selected provider's connection online
  settings                  open the settings window; OK applies and saves the settings
  set <name>=<value> ...    store settings: mercury.{apiKey,model,mode}, mistral.{apiKey,baseUrl,model,maxTokens},
                            deepseek.{apiKey,model,maxTokens}, openai.{apiKey,baseUrl,model,maxTokens,maxOutputTokens,schema},
                            openai.{providerId,modelId=<provider>/<model>} (a third-party model, used with no openai.baseUrl),
                            core.<Ollama|LMStudio|OpenAIAPI>.{url,apiKey}, core.editorModel=<provider>/<model> (legacy)
  third-party               print the third-party providers, the legacy editor model and the next edit assignment
  engine [<name>=<value>...]
                            print the settings the NES engine reads; given settings, stores them first and tells
                            whether the engine was notified
  stats                     print the logged usage statistics events"""

fun main(args: Array<String>) {
  // Both a project folder and a command are required; exit status 2 marks this usage error.
  if (args.size < 2) {
    System.err.println(USAGE)
    exitProcess(2)
  }
  // The built-in and ACP selectors join the plugin's only for the settings window, whose page has
  // sections for those providers; every other command sees just the plugin's selectors.
  val project = ExampleHost.openProject(args[0], withHostSelectors = args[1] == "settings")
  // Commands return their text instead of printing it, so output is written exactly once here.
  val output = ExampleCommands(project).run(args[1], args.drop(2))
  println(output)
}

/** The example's commands; each returns what it prints. */
class ExampleCommands(private val project: Project) {
  /**
   * Resolved through service() on every access instead of being held in a field.
   */
  private val providerSettings: NextEditProviderSettings
    get() = service()

  /**
   * An unknown command yields USAGE rather than an error, so the process exits normally. "select"
   * uses single(), which throws unless exactly one argument is given. "set" applies each
   * assignment in order and joins their results one per line.
   */
  fun run(command: String, arguments: List<String>): String = when (command) {
    "providers" -> NesAgentSelector.getAvailableProviders(project).joinToString("\n") { "${it.id}\t${it.displayNameOrFallback()}" }
    "status" -> status()
    "suggest" -> suggest(project, providerSettings.getSelectedProvider().id, arguments)
    "verify" -> verify()
    "settings" -> SettingsWindow.show(project)
    "select" -> select(arguments.single())
    "set" -> arguments.joinToString("\n", transform = ::set)
    "third-party" -> ThirdPartyCommands.thirdParty()
    "engine" -> engine(arguments)
    "stats" -> stats()
    else -> USAGE
  }

  private fun status(): String {
    // Offline check: only reads the selected provider's known connection status, unlike verify,
    // which contacts the provider.
    val selected = providerSettings.getSelectedProvider()
    // A null status, meaning no selector answers for this id, prints as NOT_CONFIGURED through
    // describe.
    return describe(selected.id, NesAgentSelector.getConnectionStatus(project, selected.id))
  }

  private fun verify(): String {
    val selected = providerSettings.getSelectedProvider()
    // verifyProvider suspends, so runBlocking holds this thread until the online check ends; the
    // provider is rebuilt from the selected id and kind.
    return describe(selected.id, runBlocking { NesAgentSelector.verifyProvider(project, NextEditAvailableProvider(selected.id, selected.kind)) })
  }

  /** `<provider id>: <state>` (NOT_CONFIGURED when no selector answers), then the status's message if it has one. */
  private fun describe(providerId: String, status: NextEditProviderConnectionStatus?): String =
    "$providerId: ${status?.state ?: NextEditProviderConnectionState.NOT_CONFIGURED}" +
      status?.errorMessage.orEmpty().let { if (it.isBlank()) "" else "\n$it" }

  private fun select(providerId: String): String {
    // Only ids offered by the current selectors can be chosen; an unknown id leaves the selection
    // unchanged.
    val provider = NesAgentSelector.getAvailableProviders(project).firstOrNull { it.id == providerId }
      ?: return "No available provider $providerId"
    providerSettings.setSelectedProvider(provider)
    return "Selected ${provider.id}"
  }

  /** Stores one `<name>=<value>` setting. */
  private fun set(assignment: String): String {
    // Splits at the first '=' only, so the value may contain '='. For example,
    // "openai.modelId=Ollama/llama3" gives name "openai.modelId" and value "Ollama/llama3".
    // Without any '=', both name and value are the whole string.
    val name = assignment.substringBefore('=')
    val value = assignment.substringAfter('=')
    val settings = NextEditProviderSettingsManager.getInstance()
    // API keys go through setter methods and other values through properties. mercury.mode must
    // name a MercuryMode constant, or valueOf throws. Unmatched names fall to
    // ThirdPartyCommands.set, where null means unknown.
    when (name) {
      "mercury.apiKey" -> settings.setMercuryApiKey(value)
      "mercury.model" -> settings.mercuryModel = value
      "mercury.mode" -> settings.mercuryMode = MercuryMode.valueOf(value)
      "mistral.apiKey" -> settings.setMistralApiKey(value)
      "mistral.baseUrl" -> settings.mistralBaseUrl = value
      "mistral.model" -> settings.mistralModel = value
      "mistral.maxTokens" -> settings.mistralMaxTokens = value
      "deepseek.apiKey" -> settings.setDeepSeekApiKey(value)
      "deepseek.model" -> settings.deepSeekModel = value
      "deepseek.maxTokens" -> settings.deepSeekMaxTokens = value
      "openai.apiKey" -> settings.setOpenAiApiKey(value)
      "openai.baseUrl" -> settings.openAiBaseUrl = value
      "openai.model" -> settings.openAiModel = value
      "openai.maxTokens" -> settings.openAiMaxTokens = value
      "openai.maxOutputTokens" -> settings.openAiMaxOutputTokens = value
      "openai.schema" -> settings.openAiSchemaId = value
      else -> return ThirdPartyCommands.set(name, value) ?: "Unknown setting $name"
    }
    // Reached only after one of the branches above has stored the value.
    return "Set $name"
  }

  /**
   * What the NES engine reads from the provider settings service. Given settings to store, it stores
   * them while listening to the service's settings-updated flow and tells whether the flow emitted.
   */
  private fun engine(changes: List<String>): String {
    // With no changes, no coroutine runs and only the current values are printed.
    val updates = if (changes.isEmpty()) emptyList() else runBlocking(Dispatchers.Default) {
      // UNDISPATCHED starts collecting on this thread at once, so collection has begun before the
      // set calls below run.
      val update = async(start = CoroutineStart.UNDISPATCHED) { providerSettings.settingsUpdatedFlow.first() }
      val results = changes.map(::set)
      // Reports false when the flow emits nothing within 1000 ms.
      results + "settings updated: ${withTimeoutOrNull(1000) { update.await() } != null}"
    }
    // Read after any stores, so the printed values include the changes just made.
    val selected = providerSettings.getSelectedProvider()
    // Any update lines come first, followed by the three values the engine reads.
    return (updates + listOf(
      "selected provider: ${selected.id} (${selected.kind})",
      "temporal history profile: ${providerSettings.getTemporalHistoryProfile()}",
      "granular activity tracking: ${providerSettings.isGranularActivityTrackingEnabled()}",
    )).joinToString("\n")
  }

  /** The usage statistics events logged so far, oldest first. */
  private fun stats(): String = StatisticsEventLog.loggedEvents().joinToString("\n") { event ->
    "${event.group} v${event.version}: ${event.event} " + event.data.entries.joinToString(", ") { "${it.key}=${it.value}" }
  }.ifEmpty { "No events logged" }
}
