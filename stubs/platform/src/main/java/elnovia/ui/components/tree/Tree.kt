// Stand-in for the host's tree view: items with children, a selection, confirm handlers; drawn as indented rows.
package elnovia.ui.components.tree

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import elnovia.ElnoviaContext
import elnovia.StateCell
import elnovia.model.Propagate
import elnovia.model.components.TreePath
import elnovia.ui.components.list.ListViewLayoutStrategy
import elnovia.ui.components.list.SpeedSearchOptions
import elnovia.ui.events.HandlerScope
import elnovia.state
import fleet.compose.theme.components.rememberHandlerScope

typealias TreeState = elnovia.model.components.TreeState

/** Item data that gives the children of its tree item. */
interface TreeItemChildren<T> {
  fun childItems(parent: TreeItem<T>): List<TreeItem<T>>
}

data class TreeItem<T>(
  val key: Any,
  val data: T,
  val expandable: Boolean = false,
  val expanded: Boolean = false,
  val focusable: Boolean = true,
  val focusableByPointer: Boolean = true,
  val selectable: Boolean = true,
  val onSelect: (() -> Unit)? = null,
  val onConfirm: ((HandlerScope, TreeItem<T>) -> Propagate)? = null,
  val speedSearchText: String? = null,
  val label: (@Composable (ElnoviaContext, Boolean) -> Unit)? = null,
  val children: () -> List<TreeItem<T>> = { emptyList() },
) {
  /** An item whose selection runs [selectable]. */
  constructor(
    key: Any, data: T, expandable: Boolean = false, expanded: Boolean = false, focusable: Boolean = true,
    focusableByPointer: Boolean = true, selectable: () -> Unit, onConfirm: ((HandlerScope, TreeItem<T>) -> Propagate)? = null,
    speedSearchText: String? = null, label: (@Composable (ElnoviaContext, Boolean) -> Unit)? = null,
    children: () -> List<TreeItem<T>> = { emptyList() },
  ) : this(key, data, expandable, expanded, focusable, focusableByPointer, true, selectable, onConfirm, speedSearchText, label, children)

  val item: T get() = data

  /** How the row draws, given its path and state; null for the label. */
  var render: (@Composable ElnoviaContext.(TreePath, TreeItemOpts) -> Unit)? = null
    private set

  /** An item drawn by [render], with its children got when asked. */
  constructor(
    data_: T, key: Any, expandable: Boolean = false, expandedByDefault: Boolean = false, visible: Boolean = true,
    getChildren: () -> List<TreeItem<T>> = { emptyList() }, render: @Composable ElnoviaContext.(TreePath, TreeItemOpts) -> Unit,
  ) : this(key, data_, expandable, expandedByDefault, children = getChildren) {
    this.render = render
  }
}

/** The state of a tree row. */
data class TreeItemOpts(val isSelected: Boolean = false, val isHovered: Boolean = false)

fun defaultTreeItemDecorationModifier(): Modifier = Modifier.fillMaxWidth()

/** A row of a tree: its cell in the colours [itemCellColors] gives, and the content. */
@Composable
fun TreeItemDecoration(
  path: TreePath,
  opts: TreeItemOpts,
  itemCellColors: (TreeItemOpts) -> fleet.compose.theme.components.ItemCellColors,
  modifier: Modifier = Modifier,
  indentIcon: Boolean = false,
  content: @Composable (TreePath, TreeItemOpts, fleet.compose.theme.components.ItemCellColors) -> Unit,
) {
  val colors = itemCellColors(opts)
  androidx.compose.foundation.layout.Box(modifier.background(colors.background)) { content(path, opts, colors) }
}

data class TreeViewOptions(
  val itemSpacing: Dp = 2.dp,
  val selectOnPointerEnter: Boolean = false,
  val showRoot: Boolean = true,
  val multiSelect: Boolean = false,
  val speedSearchOptions: SpeedSearchOptions = SpeedSearchOptions.None,
  val contentPadding: PaddingValues = PaddingValues(0.dp),
  val listLayoutStrategy: ListViewLayoutStrategy = ListViewLayoutStrategy.Lazy,
  val expandedByDefault: Boolean = false,
  val focusable: Boolean = true,
  val scrollable: Boolean = true,
)

class TreeModel<T>(
  val root: TreeItem<T>,
  val options: TreeViewOptions,
  val state: StateCell<TreeState>,
  val onSelect: (HandlerScope.(List<TreeItem<T>>) -> Unit)?,
  val onConfirm: (HandlerScope.(List<TreeItem<T>>) -> Propagate)?,
) {
  /** The shown rows: the root (when shown) and the children of expanded items, with their paths and depths. */
  fun rows(): List<Triple<TreeItem<T>, TreePath, Int>> {
    val out = mutableListOf<Triple<TreeItem<T>, TreePath, Int>>()
    fun walk(item: TreeItem<T>, parent: TreePath?, depth: Int) {
      val path = TreePath(item.key, parent)
      if (depth >= 0) out += Triple(item, path, depth)
      @Suppress("UNCHECKED_CAST")
      val children = item.children().ifEmpty { (item.data as? TreeItemChildren<T>)?.childItems(item).orEmpty() }
      if (item.expanded || options.expandedByDefault || path in state.value.expanded || depth < 0) children.forEach { walk(it, path, depth + 1) }
    }
    walk(root, null, if (options.showRoot) 0 else -1)
    return out
  }

  fun selected(): List<TreeItem<T>> = rows().filter { it.second in state.value.selection }.map { it.first }

  /** Confirms the selected items, as Enter or a double click does. */
  fun confirm(scope: HandlerScope): Propagate {
    val items = selected()
    return onConfirm?.invoke(scope, items) ?: items.firstOrNull()?.onConfirm?.invoke(scope, items.first()) ?: Propagate.CONTINUE
  }

  fun select(path: TreePath, scope: HandlerScope) {
    state.value = state.value.copy(selection = setOf(path))
    val items = selected()
    items.forEach { it.onSelect?.invoke() }
    onSelect?.invoke(scope, items)
  }
}

@Composable
fun <T> ElnoviaContext.treeModel(
  root: TreeItem<T>,
  options: TreeViewOptions = TreeViewOptions(),
  state: StateCell<TreeState> = state { TreeState() },
  onSelect: (HandlerScope.(List<TreeItem<T>>) -> Unit)? = null,
  onConfirm: (HandlerScope.(List<TreeItem<T>>) -> Propagate)? = null,
  onOpen: ((HandlerScope, List<TreeItem<T>>) -> Unit)? = null,
): TreeModel<T> = TreeModel(root, options, state, onSelect, onConfirm ?: onOpen?.let { open -> { items -> open(this, items); Propagate.STOP } })

@Composable
fun <T> ElnoviaContext.treeView(data: TreeModel<T>, modifier: Modifier = Modifier, autoFocus: Boolean = true) {
  val handler = rememberHandlerScope()
  Column(modifier.padding(data.options.contentPadding)) {
    for ((item, path, depth) in data.rows()) {
      val selected = path in data.state.value.selection
      // A click selects the row, then confirms it.
      val click = Modifier.clickable { handler().let { scope -> data.select(path, scope); data.confirm(scope) } }
      Row(click.background(if (selected) Color(0xFFB3D4FF) else Color.White).padding(start = (depth * 16).dp, top = data.options.itemSpacing)) {
        val label = item.label
        val render = item.render
        if (render != null) render(this@treeView, path, TreeItemOpts(isSelected = selected))
        else if (label != null) label(this@treeView, selected) else BasicText(item.speedSearchText ?: item.key.toString())
      }
    }
  }
}
