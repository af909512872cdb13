package com.intellij.ui.dsl.builder

import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.components.ActionLink
import com.intellij.ui.components.JBPasswordField
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.validation.Level
import com.intellij.ui.layout.ComponentPredicate
import java.awt.Dimension
import java.awt.event.ActionEvent
import javax.swing.ComboBoxModel
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.JLabel
import javax.swing.JTextField
import javax.swing.ListCellRenderer
import javax.swing.event.HyperlinkEvent
import javax.swing.text.JTextComponent
import kotlin.reflect.KMutableProperty0

/**
 * Stand-in for the host's Kotlin UI DSL: builds a root panel of real Swing components. A panel is a
 * grid of rows, a row its label and its cells. Builder blocks run at once. A binding sets its
 * component from the property when bound, and DialogPanel.apply writes the components back before
 * it runs the onApply callbacks.
 */
fun panel(init: Panel.() -> Unit): DialogPanel = DialogPanel().also { PanelImpl(it, it).init() }

interface Panel {
  fun row(label: String? = null, init: Row.() -> Unit): Row

  /** A nested panel spanning both columns. */
  fun panel(init: Panel.() -> Unit): Panel

  fun indent(init: Panel.() -> Unit)

  fun separator(): Row

  fun onApply(callback: () -> Unit): Panel
}

interface Row {
  /** HTML text; `<a>` links report their events to [action]. */
  fun text(text: String, action: HyperlinkEventAction = HyperlinkEventAction {}): Cell<JEditorPane>

  fun comment(comment: String): Cell<JEditorPane>

  fun label(text: String): Cell<JLabel>

  fun icon(icon: Icon): Cell<JLabel>

  fun link(text: String, action: (ActionEvent) -> Unit): Cell<ActionLink>

  fun button(text: String, actionListener: (event: ActionEvent) -> Unit): Cell<JButton>

  fun <T> comboBox(model: ComboBoxModel<T>, renderer: ListCellRenderer<in T?>? = null): Cell<ComboBox<T>>

  fun <T> comboBox(items: Collection<T>): Cell<ComboBox<T>>

  /** A text field for a whole number; text outside [range] is a validation error, empty text is allowed. */
  fun intTextField(range: IntRange? = null): Cell<JBTextField>

  fun passwordField(): Cell<JBPasswordField>

  /** An empty cell; as a row's first cell it takes the label column. */
  fun placeholder(): Placeholder

  /** A panel nested in this row's cells. */
  fun panel(init: Panel.() -> Unit): Panel

  fun visible(isVisible: Boolean): Row

  /** Shows the row while [predicate] holds. */
  fun visibleIf(predicate: ComponentPredicate): Row

  fun layout(rowLayout: RowLayout): Row
}

interface Cell<out T : JComponent> {
  val component: T

  fun applyToComponent(configure: T.() -> Unit): Cell<T>

  /** Called on every change of the component's value, the programmatic ones included. */
  fun onChanged(listener: (component: T) -> Unit): Cell<T>

  /** A help mark after the component that shows [description] as its tooltip. */
  fun contextHelp(description: String): Cell<T>

  fun gap(rightGap: RightGap): Cell<T>

  fun accessibleName(name: String): Cell<T>

  /** Rules checked on every change and by DialogPanel.validateAll; a failing rule's message shows after the component. */
  fun cellValidation(init: CellValidation<T>.(T) -> Unit): Cell<T>

  fun <V> bind(componentGet: (T) -> V, componentSet: (component: T, value: V) -> Unit, prop: MutableProperty<V>): Cell<T>
}

interface Placeholder

interface CellValidation<out T> {
  /** [condition] returns true when the value is wrong and [message] must show. */
  fun addInputRule(message: String, level: Level = Level.ERROR, condition: () -> Boolean)
}

fun interface HyperlinkEventAction {
  fun hyperlinkActivated(e: HyperlinkEvent)
}

enum class RightGap { SMALL }

enum class RowLayout { PARENT_GRID }

interface MutableProperty<T> {
  fun get(): T

  fun set(value: T)
}

fun <T> MutableProperty(getter: () -> T, setter: (value: T) -> Unit): MutableProperty<T> = object : MutableProperty<T> {
  override fun get(): T = getter()

  override fun set(value: T) = setter(value)
}

fun <T, C : ComboBox<T>> Cell<C>.bindItem(getter: () -> T?, setter: (T?) -> Unit): Cell<C> =
  @Suppress("UNCHECKED_CAST")
  bind({ it.selectedItem as T? }, { component, value -> component.selectedItem = value }, MutableProperty(getter, setter))

fun <T : JTextComponent> Cell<T>.bindText(prop: KMutableProperty0<String>): Cell<T> =
  bind({ it.text }, { component, value -> component.text = value }, MutableProperty(prop::get, prop::set))

/** Makes the combo box as wide as [columns] letters. */
@JvmName("comboBoxColumns")
fun <T : JComboBox<*>> Cell<T>.columns(columns: Int): Cell<T> =
  applyToComponent { preferredSize = Dimension(columns * getFontMetrics(font).charWidth('m'), preferredSize.height) }

fun <T : JTextField> Cell<T>.columns(columns: Int): Cell<T> = applyToComponent { this.columns = columns }
