package com.intellij.codeWithMe

/** Stand-in for the host's client identity; the stand-in has a single local client. */
class ClientId private constructor(val value: String) {
  override fun toString(): String = "ClientId($value)"

  companion object {
    private val local = ClientId("Host")

    @JvmStatic
    val currentOrNull: ClientId? get() = local
  }
}
