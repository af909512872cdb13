package com.intellij.credentialStore

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Stand-in for the key under which a secret is stored: its service name. */
class CredentialAttributes(val serviceName: String)

/** Stand-in for a stored secret: a user name and a password. */
@Serializable
data class Credentials(@SerialName("user") val userName: String?, val password: String? = null)

/** The service name of a secret of [subsystem] stored under [key]. */
fun generateServiceName(subsystem: String, key: String): String = "$subsystem — $key"
