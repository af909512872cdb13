/*
 * Application-level service that exposes the coroutine scope the platform injects into it.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.context.semantic

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import kotlinx.coroutines.CoroutineScope

@Service(Service.Level.APP)
class NesSemanticContextExperimentService(
  val coroutineScope: CoroutineScope,
) {
  companion object {
    /**
     * When the application cannot supply the service, this throws with the class, its class loader
     * and the current client id, so callers never get null.
     */
    fun getInstance(): NesSemanticContextExperimentService = ApplicationManager.getApplication().getService(NesSemanticContextExperimentService::class.java)
    ?: throw RuntimeException("Cannot find service " + NesSemanticContextExperimentService::class.java.name + " (classloader=" + NesSemanticContextExperimentService::class.java.classLoader + ", client=" + ClientId.currentOrNull + ")")
  }
}
