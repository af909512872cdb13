package com.intellij.ml.llm.nextEdits.agents.example

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.registry.Registry
import javax.xml.parsers.DocumentBuilderFactory
import standin.selectors.AcpAgentSelector
import standin.selectors.BuiltInAgentSelector
import org.w3c.dom.Element

/**
 * Plays the IDE's part: starts the stand-in application, registers what META-INF/plugin.xml declares
 * and opens a project, which runs the registered project activities.
 */
object ExampleHost {
  private const val NES_AGENT_SELECTOR = "com.intellij.ml.llm.nextEdits.nesAgentSelector"
  /**
   * Set only after a registration that returns normally, so a registration that throws leaves it
   * false. Guarded by the lock taken in openProject.
   */
  private var registered = false

  /**
   * Opens the folder at [path] as a project. The first call registers plugin.xml's declarations and,
   * with [withHostSelectors], the host's own selectors of the providers whose sections the settings
   * page has: the built-in service and an ACP agent.
   */
  fun openProject(path: String, withHostSelectors: Boolean = false): Project {
    synchronized(this) {
      // Only the first call registers, so a later call's withHostSelectors has no effect.
      if (!registered) registerPluginXml(withHostSelectors)
      registered = true
    }
    // A null project ends the run with an error naming the path.
    return ProjectManager.getInstance().loadAndOpenProject(path) ?: error("Not a folder: $path")
  }

  private fun registerPluginXml(withHostSelectors: Boolean) {
    val application = ApplicationManager.getApplication()
    // Read through this class's class loader, so the example's own plugin.xml is the one found.
    val xml = ExampleHost::class.java.classLoader.getResourceAsStream("META-INF/plugin.xml") ?: error("No META-INF/plugin.xml")
    val root = xml.use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it).documentElement }
    // The host's own selectors go around the plugin's: the built-in provider is listed first, ACP agents last.
    if (withHostSelectors) application.registerExtension(NES_AGENT_SELECTOR, BuiltInAgentSelector())
    for (extensions in root.childElements("extensions")) {
      val namespace = extensions.getAttribute("defaultExtensionNs")
      for (extension in extensions.childElements()) {
        when (extension.tagName) {
          "registryKey" -> Registry.registerKey(extension.getAttribute("key"), extension.getAttribute("defaultValue"))
          "applicationService" -> {
            val implementation = Class.forName(extension.getAttribute("serviceImplementation"))
            // DOM getAttribute gives an empty string for an absent attribute. An empty
            // serviceInterface registers the implementation under its own class.
            val serviceInterface = extension.getAttribute("serviceInterface").ifEmpty { null }?.let { Class.forName(it) }
            application.registerService(serviceInterface ?: implementation, implementation)
          }
          else -> {
            // `implementation` wins. An empty one falls back to `implementationClass`.
            val className = extension.getAttribute("implementation").ifEmpty { extension.getAttribute("implementationClass") }
            // The extension point is the section's namespace plus the tag. For example, namespace
            // `com.intellij` and tag `applicationConfigurable` give
            // `com.intellij.applicationConfigurable`.
            application.registerExtension("$namespace.${extension.tagName}", instantiate(className))
          }
        }
      }
    }
    // Registered after every plugin extension, so the ACP selector comes after the plugin's
    // selectors.
    if (withHostSelectors) application.registerExtension(NES_AGENT_SELECTOR, AcpAgentSelector())
  }

  /** A Kotlin object's instance, or a new instance through the no-argument constructor. */
  private fun instantiate(className: String): Any {
    val type = Class.forName(className)
    // A Kotlin object has a static INSTANCE field of its own type, and get(null) reads it.
    // Returning it keeps the object a single instance.
    type.declaredFields.firstOrNull { it.name == "INSTANCE" && it.type == type }?.let { return it.get(null) }
    // Private constructors are allowed. A class with no no-argument constructor throws here.
    return type.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
  }

  /**
   * Only direct element children; text and comment nodes are dropped. A null tagName keeps every
   * element.
   */
  private fun Element.childElements(tagName: String? = null): List<Element> =
    (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>().filter { tagName == null || it.tagName == tagName }
}
