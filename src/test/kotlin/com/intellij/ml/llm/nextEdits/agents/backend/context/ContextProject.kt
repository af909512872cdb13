package com.intellij.ml.llm.nextEdits.agents.backend.context

import com.intellij.ml.llm.nextEdits.agents.backend.ExampleProject
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import standin.llm.StandInLlmServer

/**
 * A small Kotlin project opened in the example host, with the OpenAI-compatible provider pointed at
 * the stand-in LLM server and Sweep's prompt. `src/App.kt` uses `Greeter` (declared in
 * `src/Greeter.kt`, also used in `src/Report.kt`) and leaves a bracket open on line 6.
 */
internal class ContextProject : ExampleProject(
  "src/Greeter.kt" to GREETER,
  "src/App.kt" to APP,
  "src/Report.kt" to REPORT,
  "src/Notes.kt" to "package demo\n\n// Greetings are printed in main.\nval notes = listOf(\"one\", \"two\")\n",
) {
  /**
   * The server starts before the init block below, so useModel can read its baseUrl.
   */
  private val server = StandInLlmServer.start()

  init {
    commands.run("select", listOf("openai-compatible"))
    useModel("sweep-next-edit", "sweepai.next-edit")
  }

  fun useModel(model: String, schema: String) {
    commands.run("set", listOf("openai.baseUrl=${server.baseUrl}/v1", "openai.model=$model", "openai.schema=$schema"))
  }

  /** Runs `suggest` with [arguments]; returns what it prints and the prompt the server received. */
  fun suggest(vararg arguments: String): Pair<String, String> {
    val stdout = System.out
    val received = ByteArrayOutputStream()
    // Autoflush makes everything printed reach the buffer before toString reads it.
    System.setOut(PrintStream(received, true))
    val output = try {
      commands.run("suggest", arguments.toList())
    }
    finally {
      // Standard output is restored even when the command throws, so later output is not
      // swallowed.
      System.setOut(stdout)
    }
    return output to received.toString()
  }

  companion object {
    init {
      // A cold JVM can take longer than the IDE's collection budget.
      System.setProperty("llm.nextEdit.context.semantic.collector.timeout", "5000")
      System.setProperty("llm.nextEdit.context.semantic.total.timeout", "10000")
    }

    const val GREETER = "package demo\n\nclass Greeter(private val name: String) {\n  fun greet(times: Int): String {\n    return \"Hello, \$name! \".repeat(times)\n  }\n}\n"

    /**
     * The tests replace exact lines of this text, so editing it also means updating those tests.
     */
    const val APP = "package demo\n\nfun main() {\n  val greeter = Greeter(\"world\")\n  val message = greeter.greet(2)\n  println(message\n  val count = message.length\n  println(count)\n}\n"

    const val REPORT = "package demo\n\nfun report(greeter: Greeter) {\n  val text = greeter.greet(1)\n  println(\"Report: \$text\")\n}\n"
  }
}
