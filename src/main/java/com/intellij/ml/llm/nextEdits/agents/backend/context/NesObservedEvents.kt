/*
 * Models observed editor events as a sealed, serializable family whose JSON names each subtype in
 * a "kind" field, either user_action or user_edited. UserAction's offset is transient, so it never
 * appears in JSON and decodes as null.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.context

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.JsonClassDiscriminator
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
@Serializable
@JsonClassDiscriminator("kind")
sealed interface NesObservedEvents {
  /**
   * Each subtype defaults both of these to null.
   */
  val timestamp: Long?
  val sequence: Long?

  @Serializable
  @SerialName("user_action")
  data class UserAction(
    val actionType: String,
    val lineNumber: Int? = null,
    val filepath: String,
    override val timestamp: Long? = null,
    override val sequence: Long? = null,
    @Transient val offset: Int? = null,
  ) : NesObservedEvents

  /**
   * The line-range fields default to null, and resolution defaults to COARSE when it is absent.
   */
  @Serializable
  @SerialName("user_edited")
  data class UserEdited(
    val filepath: String,
    val unifiedDiff: String,
    override val timestamp: Long? = null,
    val sourceStartLine: Int? = null,
    val sourceEndLine: Int? = null,
    val targetStartLine: Int? = null,
    val targetEndLine: Int? = null,
    val resolution: UserEditResolution = UserEditResolution.COARSE,
    override val sequence: Long? = null,
  ) : NesObservedEvents

  /**
   * Serialized by constant name, for example HIGH_RESOLUTION.
   */
  @Serializable
  enum class UserEditResolution {
    COARSE,
    HIGH_RESOLUTION,
  }
}
