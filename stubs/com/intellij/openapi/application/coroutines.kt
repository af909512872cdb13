package com.intellij.openapi.application

/** Stand-in for the host's read action: runs [action] once and returns its value (the stand-in has no lock). */
suspend fun <T> readAction(action: () -> T): T = action()
