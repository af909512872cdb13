package com.intellij.ide.passwordSafe

import com.intellij.credentialStore.CredentialAttributes
import com.intellij.credentialStore.Credentials
import com.intellij.openapi.application.PathManager
import kotlinx.serialization.json.Json
import java.nio.file.Files
import java.nio.file.Path

/**
 * Stand-in for the host's secret store: credentials keyed by service name, kept in
 * `<config>/credentials.json` (plain JSON, readable by the user only where the file system allows).
 */
class PasswordSafe private constructor(private val file: Path) {
  private val json = Json { prettyPrint = true }
  private val serializer = kotlinx.serialization.serializer<Map<String, Credentials>>()

  @Synchronized
  private fun read(): Map<String, Credentials> =
    if (Files.isRegularFile(file)) json.decodeFromString(serializer, Files.readString(file)) else emptyMap()

  fun get(attributes: CredentialAttributes): Credentials? = read()[attributes.serviceName]

  /** Stores [credentials] for [attributes]; null removes them. */
  @Synchronized
  fun set(attributes: CredentialAttributes, credentials: Credentials?) {
    val all = read().toMutableMap()
    if (credentials == null) all.remove(attributes.serviceName)
    else all[attributes.serviceName] = credentials
    Files.createDirectories(file.parent)
    Files.writeString(file, json.encodeToString(serializer, all))
  }

  fun getPassword(attributes: CredentialAttributes): String? = get(attributes)?.password

  fun setPassword(attributes: CredentialAttributes, password: String?) =
    set(attributes, password?.let { Credentials(null, it) })

  companion object {
    @JvmStatic
    val instance: PasswordSafe by lazy { PasswordSafe(Path.of(PathManager.getConfigPath(), "credentials.json")) }
  }
}
