package com.intellij.ui.dsl.builder

import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.MutableCollectionComboBoxModel
import com.intellij.ui.components.ActionLink
import com.intellij.ui.components.JBPasswordField
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.validation.Level
import com.intellij.ui.layout.ComponentPredicate
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.Font
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import java.awt.event.ActionEvent
import java.awt.event.ItemEvent
import javax.swing.ComboBoxModel
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JSeparator
import javax.swing.ListCellRenderer
import javax.swing.UIManager
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.text.JTextComponent
import javax.swing.text.View

/** Stand-in for the host's DSL panel: rows go into [container]'s grid, bindings and callbacks into [root]. */
internal class PanelImpl(val root: DialogPanel, val container: JPanel) : Panel {
  private var nextGridRow = 0

  override fun row(label: String?, init: Row.() -> Unit): Row = RowImpl(this, label).apply {
    init()
    addToGrid(nextGridRow++)
  }

  override fun panel(init: Panel.() -> Unit): Panel = nested(0, init)

  override fun indent(init: Panel.() -> Unit) {
    nested(INDENT, init)
  }

  private fun nested(indent: Int, init: Panel.() -> Unit): Panel {
    val nested = PanelImpl(root, gridPanel())
    nested.init()
    container.add(nested.container, gridConstraints(0, nextGridRow++, 2).apply { insets.left = indent })
    return nested
  }

  override fun separator(): Row = RowImpl(this, null).apply { addSeparator(nextGridRow++) }

  override fun onApply(callback: () -> Unit): Panel = apply { root.applyActions += callback }

  companion object {
    private const val INDENT = 20

    fun gridPanel(): JPanel = JPanel(GridBagLayout()).apply { isOpaque = false }

    fun gridConstraints(x: Int, y: Int, width: Int): GridBagConstraints = GridBagConstraints().apply {
      gridx = x
      gridy = y
      gridwidth = width
      anchor = GridBagConstraints.WEST
      weightx = if (x + width == 2) 1.0 else 0.0
      insets = Insets(4, 0, 0, if (x + width == 2) 0 else 12)
    }
  }
}

private class RowImpl(private val panel: PanelImpl, label: String?) : Row {
  private val label = label?.let(::JLabel)
  private val cells = PanelImpl.gridPanel()
  private var placeholderInLabelColumn = false
  private val gridComponents = mutableListOf<JComponent>()

  val root: DialogPanel get() = panel.root

  fun addToGrid(y: Int) {
    when {
      label != null -> addToGrid(label, PanelImpl.gridConstraints(0, y, 1)).also { addToGrid(cells, PanelImpl.gridConstraints(1, y, 1)) }
      placeholderInLabelColumn -> addToGrid(cells, PanelImpl.gridConstraints(1, y, 1))
      else -> addToGrid(cells, PanelImpl.gridConstraints(0, y, 2))
    }
  }

  fun addSeparator(y: Int) {
    addToGrid(JSeparator(), PanelImpl.gridConstraints(0, y, 2).apply { fill = GridBagConstraints.HORIZONTAL; insets.bottom = 4 })
  }

  private fun addToGrid(component: JComponent, constraints: GridBagConstraints) {
    panel.container.add(component, constraints)
    gridComponents += component
  }

  fun <T : JComponent> cell(component: T): Cell<T> {
    cells.add(component, cellConstraints(first = cells.componentCount == 0))
    return CellImpl(component, this)
  }

  /** Puts [extra] into this row's cells right after [component]. */
  fun addAfter(component: JComponent, extra: JComponent) {
    cells.add(extra, cellConstraints(first = false), cells.components.indexOf(component) + 1)
  }

  private fun cellConstraints(first: Boolean) = GridBagConstraints().apply {
    anchor = GridBagConstraints.WEST
    insets = Insets(0, if (first) 0 else 6, 0, 0)
  }

  override fun text(text: String, action: HyperlinkEventAction): Cell<JEditorPane> =
    cell(htmlPane(text).apply { addHyperlinkListener { action.hyperlinkActivated(it) } })

  override fun comment(comment: String): Cell<JEditorPane> = cell(htmlPane(comment).apply {
    foreground = Color.GRAY
    font = font.deriveFont(font.size2D - 1)
  })

  private fun htmlPane(text: String) = HtmlPane().apply {
    isEditable = false
    isOpaque = false
    border = null
    putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, true)
    font = UIManager.getFont("Label.font")
    // A link without a target still reports its events, as the host's text cells do.
    this.text = text.replace("<a>", "<a href=\"\">")
  }

  override fun label(text: String): Cell<JLabel> = cell(JLabel(text))

  override fun icon(icon: Icon): Cell<JLabel> = cell(JLabel(icon))

  override fun link(text: String, action: (ActionEvent) -> Unit): Cell<ActionLink> =
    cell(ActionLink(text).apply { addActionListener(action) })

  override fun button(text: String, actionListener: (event: ActionEvent) -> Unit): Cell<JButton> =
    cell(JButton(text).apply { addActionListener(actionListener) })

  override fun <T> comboBox(model: ComboBoxModel<T>, renderer: ListCellRenderer<in T?>?): Cell<ComboBox<T>> =
    cell(ComboBox(model).apply { renderer?.let { this.renderer = it } })

  override fun <T> comboBox(items: Collection<T>): Cell<ComboBox<T>> = cell(ComboBox(MutableCollectionComboBoxModel(items.toMutableList())))

  override fun intTextField(range: IntRange?): Cell<JBTextField> =
    cell(JBTextField().apply { columns = 8 }).cellValidation { field ->
      val message = if (range == null) "Enter a whole number" else "Enter a whole number from ${range.first} to ${range.last}"
      addInputRule(message) {
        val text = field.text.trim()
        text.isNotEmpty() && text.toIntOrNull().let { it == null || range != null && it !in range }
      }
    }

  override fun passwordField(): Cell<JBPasswordField> = cell(JBPasswordField())

  /**
   * Returns an object with nothing in it to set, unlike the host's placeholder, whose component
   * can be filled in later.
   */
  override fun placeholder(): Placeholder {
    if (label == null && cells.componentCount == 0) placeholderInLabelColumn = true
    return object : Placeholder {}
  }

  override fun panel(init: Panel.() -> Unit): Panel {
    val nested = PanelImpl(root, PanelImpl.gridPanel())
    nested.init()
    cell(nested.container)
    return nested
  }

  override fun visible(isVisible: Boolean): Row = apply {
    gridComponents.forEach { it.isVisible = isVisible }
    panel.container.revalidate()
    panel.container.repaint()
  }

  override fun visibleIf(predicate: ComponentPredicate): Row = apply {
    visible(predicate())
    predicate.addListener { visible(it) }
  }

  /**
   * The layout argument is ignored, so the row's cells never line up with the parent's columns; in
   * the host's DSL, PARENT_GRID makes them share the parent grid.
   */
  override fun layout(rowLayout: RowLayout): Row = this
}

private class CellImpl<T : JComponent>(override val component: T, private val row: RowImpl) : Cell<T> {
  override fun applyToComponent(configure: T.() -> Unit): Cell<T> = apply { component.configure() }

  override fun onChanged(listener: (component: T) -> Unit): Cell<T> = apply { component.whenChanged { listener(component) } }

  override fun contextHelp(description: String): Cell<T> = apply {
    // The help mark is a gray "(?)" text label with a tooltip, where the host's DSL shows a help
    // icon.
    row.addAfter(component, JLabel("(?)").apply {
      foreground = Color.GRAY
      font = font.deriveFont(Font.BOLD)
      toolTipText = description
    })
  }

  /**
   * The gap argument is ignored here, while the host's DSL uses it to set the space after the
   * cell.
   */
  override fun gap(rightGap: RightGap): Cell<T> = this

  override fun accessibleName(name: String): Cell<T> = apply { component.accessibleContext.accessibleName = name }

  override fun cellValidation(init: CellValidation<T>.(T) -> Unit): Cell<T> {
    val rules = mutableListOf<Rule>()
    object : CellValidation<T> {
      override fun addInputRule(message: String, level: Level, condition: () -> Boolean) {
        // The level argument is dropped, so every failing rule shows alike, whereas the host's DSL
        // shows a warning differently from an error.
        rules += Rule(message, condition)
      }
    }.init(component)
    val messageLabel = JLabel().apply {
      foreground = Color(0xC7, 0x22, 0x2D)
      isVisible = false
    }
    // The failure text goes into a label after the component in the row, unlike the host's DSL,
    // which shows it in a popup beside the component.
    row.addAfter(component, messageLabel)
    val check = {
      val failed = rules.firstOrNull { it.condition() }
      messageLabel.text = failed?.message
      messageLabel.isVisible = failed != null
      failed
    }
    component.whenChanged { check() }
    row.root.validators += {
      val shown = generateSequence<Component>(component) { it.parent }.takeWhile { it !== row.root }.all { it.isVisible }
      check()?.takeIf { shown }?.message
    }
    return this
  }

  override fun <V> bind(componentGet: (T) -> V, componentSet: (component: T, value: V) -> Unit, prop: MutableProperty<V>): Cell<T> {
    componentSet(component, prop.get())
    row.root.applyActions += { prop.set(componentGet(component)) }
    return this
  }

  private class Rule(val message: String, val condition: () -> Boolean)
}

/** HTML text that wraps at about [MAX_LINE_LENGTH] characters. */
private class HtmlPane : JEditorPane("text/html", "") {
  override fun getPreferredSize(): Dimension {
    val size = super.getPreferredSize()
    val maxWidth = getFontMetrics(font).charWidth('0') * MAX_LINE_LENGTH
    if (size.width <= maxWidth) return size
    val view = getUI().getRootView(this)
    view.setSize(maxWidth.toFloat(), 0f)
    return Dimension(maxWidth + insets.left + insets.right, view.getPreferredSpan(View.Y_AXIS).toInt() + insets.top + insets.bottom)
  }

  companion object {
    private const val MAX_LINE_LENGTH = 100
  }
}

/** Calls [listener] when a text component's text or a combo box's selection changes. */
private fun JComponent.whenChanged(listener: () -> Unit) {
  when (this) {
    is JTextComponent -> document.addDocumentListener(object : DocumentListener {
      override fun insertUpdate(e: DocumentEvent) = listener()

      override fun removeUpdate(e: DocumentEvent) = listener()

      override fun changedUpdate(e: DocumentEvent) = listener()
    })
    is JComboBox<*> -> addItemListener { if (it.stateChange == ItemEvent.SELECTED) listener() }
  }
}
