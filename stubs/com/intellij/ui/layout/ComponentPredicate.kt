package com.intellij.ui.layout

import javax.swing.JComboBox

/** Stand-in for the host's UI predicate: a condition on components that tells its listeners when it may have changed. */
abstract class ComponentPredicate : () -> Boolean {
  abstract fun addListener(listener: (Boolean) -> Unit)
}

/** True while the combo box's selected value matches [predicate]; re-evaluated on every selection change. */
fun <T> JComboBox<T>.selectedValueMatches(predicate: (T?) -> Boolean): ComponentPredicate = object : ComponentPredicate() {
  @Suppress("UNCHECKED_CAST")
  override fun invoke(): Boolean = predicate(selectedItem as T?)

  override fun addListener(listener: (Boolean) -> Unit) = addItemListener { listener(invoke()) }
}
