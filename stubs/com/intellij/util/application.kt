package com.intellij.util

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager

/** Stand-in for the host's shortcut to the running application. */
val application: Application get() = ApplicationManager.getApplication()
