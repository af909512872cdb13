package com.intellij.codeInsight.lookup

import com.intellij.openapi.editor.Editor
import java.util.Collections
import java.util.WeakHashMap

/** Stand-in for the host's completion popup: its items and the selected one. */
interface Lookup {
  val currentItem: LookupElement?

  val items: List<LookupElement>
}

/** Stand-in for a completion item. */
open class LookupElement(val lookupString: String)

/** Stand-in for the host's completion popup registry: the popup shown in each editor, if any. */
object LookupManager {
  private val active = Collections.synchronizedMap(WeakHashMap<Editor, Lookup>())

  @JvmStatic
  fun getActiveLookup(editor: Editor?): Lookup? = editor?.let { active[it] }

  /** Shows [lookup] in [editor], or hides the popup when null. */
  @JvmStatic
  fun setActiveLookup(editor: Editor, lookup: Lookup?) {
    if (lookup == null) active.remove(editor) else active[editor] = lookup
  }
}
