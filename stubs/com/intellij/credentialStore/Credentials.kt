package com.intellij.credentialStore

/** Stand-in for the key under which a secret is stored: the service name, and optionally a user. */
class CredentialAttributes(val serviceName: String, val userName: String? = null)

/** Stand-in for a stored secret: a user name and a password. */
data class Credentials(val userName: String?, val password: String? = null) {
  fun getPasswordAsString(): String? = password
}

/** The service name of a secret of [subsystem] stored under [key]. */
fun generateServiceName(subsystem: String, key: String): String = "IntelliJ Platform $subsystem — $key"
