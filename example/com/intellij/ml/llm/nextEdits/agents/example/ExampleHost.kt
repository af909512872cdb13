package com.intellij.ml.llm.nextEdits.agents.example

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.registry.Registry
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/**
 * Plays the IDE's part: starts the stand-in application, registers what META-INF/plugin.xml declares
 * and opens a project, which runs the registered project activities.
 */
object ExampleHost {
  private val registered by lazy { registerPluginXml() }

  fun openProject(path: String): Project {
    registered
    return ProjectManager.getInstance().loadAndOpenProject(path) ?: error("Not a folder: $path")
  }

  private fun registerPluginXml() {
    val application = ApplicationManager.getApplication()
    val xml = ExampleHost::class.java.classLoader.getResourceAsStream("META-INF/plugin.xml") ?: error("No META-INF/plugin.xml")
    val root = xml.use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it).documentElement }
    for (extensions in root.childElements("extensions")) {
      val namespace = extensions.getAttribute("defaultExtensionNs")
      for (extension in extensions.childElements()) {
        when (extension.tagName) {
          "registryKey" -> Registry.registerKey(extension.getAttribute("key"), extension.getAttribute("defaultValue"))
          "applicationService" -> {
            val implementation = Class.forName(extension.getAttribute("serviceImplementation"))
            val serviceInterface = extension.getAttribute("serviceInterface").ifEmpty { null }?.let { Class.forName(it) }
            application.registerService(serviceInterface ?: implementation, implementation)
          }
          else -> {
            val className = extension.getAttribute("implementation").ifEmpty { extension.getAttribute("implementationClass") }
            application.registerExtension("$namespace.${extension.tagName}", instantiate(className))
          }
        }
      }
    }
  }

  /** A Kotlin object's instance, or a new instance through the no-argument constructor. */
  private fun instantiate(className: String): Any {
    val type = Class.forName(className)
    type.declaredFields.firstOrNull { it.name == "INSTANCE" && it.type == type }?.let { return it.get(null) }
    return type.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
  }

  private fun Element.childElements(tagName: String? = null): List<Element> =
    (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>().filter { tagName == null || it.tagName == tagName }
}
