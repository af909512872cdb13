/*
 * Models the prompt-schema choice as either automatic routing by model name or one fixed schema,
 * and both resolve to a NextEditOpenAiPromptSchema. The choice is stored as a schema id, with an
 * empty id meaning automatic, and options lists Auto first and then one Manual entry per known
 * schema.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.settings

import com.intellij.ml.llm.nextEdits.agents.backend.AgentsNextEditBundle

internal sealed interface OpenAiSchemaSelection {
  val displayName: String
  val storedSchemaId: String

  fun resolve(modelName: String): NextEditOpenAiPromptSchema

  data object Auto : OpenAiSchemaSelection {
    override val displayName: String = AgentsNextEditBundle.message("next.edit.providers.configurable.openai.schema.auto")
    /**
     * fromStoredSchemaId reads an empty or blank id back as Auto.
     */
    override val storedSchemaId: String = ""

    override fun resolve(modelName: String): NextEditOpenAiPromptSchema {
      return NextEditOpenAiModelRouting.routeModel(modelName, NextEditOpenAiPromptSchemas.DEFAULT.id).schema
    }
  }

  class Manual(
    private val schema: NextEditOpenAiPromptSchema,
  ) : OpenAiSchemaSelection {
    override val displayName: String = schema.displayName
    override val storedSchemaId: String = schema.id

    override fun resolve(modelName: String): NextEditOpenAiPromptSchema {
      return schema
    }

    /**
     * Only the schema id decides equality and hash, so Manual wrappers of schemas with the same id
     * match.
     */
    override fun equals(other: Any?): Boolean {
      return other is Manual && schema.id == other.schema.id
    }

    override fun hashCode(): Int {
      return schema.id.hashCode()
    }
  }

  companion object {
    fun options(): List<OpenAiSchemaSelection> {
      return listOf(Auto) + NextEditOpenAiPromptSchemas.OPTIONS.map { Manual(it) }
    }

    fun fromStoredSchemaId(schemaId: String): OpenAiSchemaSelection {
      return schemaId.takeIf { it.isNotBlank() }
        ?.let { Manual(NextEditOpenAiPromptSchemas.byId(it)) }
        ?: Auto
    }
  }
}
