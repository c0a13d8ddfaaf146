// Stand-in for the host's lists: items with values, a cursor, and a handler of selection.
package elnovia.ui.components.list

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import elnovia.ElnoviaContext
import elnovia.StateCell
import elnovia.ui.events.HandlerScope
import fleet.compose.theme.components.ItemCellColors
import androidx.compose.ui.unit.Dp
import kotlinx.collections.immutable.PersistentSet

class ListItem<T>(val key: Any, val value: T, val label: @Composable ElnoviaContext.(ListItemOpts) -> Unit) {
  /** An item of [lineKind], found by speed search through [filters]. */
  constructor(id: Any, lineKind: T, filters: String, label: @Composable ElnoviaContext.(ListItemOpts) -> Unit) : this(id, lineKind, label) {
    this.filters = filters
  }

  var filters: String? = null
    private set
}

/** The cursor of a list view. */
data class ListViewState(val cursor: Any? = null)

/** Sizes and expanded items of a list's layout. */
data class ListState(val sizeByLeaf: Map<Any, Int>?, val expanded: PersistentSet<Any>)

data class ListModel<T>(val items: List<ListItem<T>>, val selectionModel: StateCell<ListViewState>, val onSelect: ((List<T>) -> Unit)? = null, val options: ListViewOptions = ListViewOptions()) {
  fun invalidateCursor() {
    selectionModel.value = ListViewState(null)
  }

  /** Puts the cursor on the item and tells [onSelect]. */
  fun select(key: Any) {
    selectionModel.value = ListViewState(key)
    onSelect?.invoke(items.filter { it.key == key }.map { it.value })
  }
}

@Composable
fun <T> ElnoviaContext.listModel(items: List<ListItem<T>>, selectionModel: StateCell<ListViewState>): ListModel<T> = ListModel(items, selectionModel)

/** The items, each selected by a click; a list that is not [focusable] leaves the focus where it is, as a completion popup does. */
@Composable
fun <T> ElnoviaContext.listView(model: ListModel<T>, focusable: Boolean = true) {
  Column {
    for (item in model.items) {
      val selected = model.selectionModel.value.cursor == item.key
      Box(Modifier.fillMaxWidth().background(if (selected) Color(0xFFB3D4FF) else Color.White).focusProperties { canFocus = focusable }.clickable { model.select(item.key) }.padding(4.dp)) {
        item.label(this@listView, ListItemOpts(isSelected = selected, isCursor = selected))
      }
    }
  }
}

/** A list of [itemCount] items that [item] makes; confirming an item hands it to [onConfirm]. */
@Composable
fun <T> listModel(itemCount: Int, viewOptions: ListViewOptions = ListViewOptions(), onConfirm: HandlerScope.(T) -> Unit, item: (Int) -> ListItem<T>): ListModel<T> {
  val handler = fleet.compose.theme.components.rememberHandlerScope()
  val selection = androidx.compose.runtime.remember { StateCell(androidx.compose.runtime.mutableStateOf(ListViewState())) }
  return ListModel((0 until itemCount).map(item), selection, { selected -> selected.forEach { handler().onConfirm(it) } }, viewOptions)
}

/** A list of [linesCount] lines that [item] makes; the lines that the speed search's text matches are shown. */
@Composable
@JvmName("listModelOfLines")
fun <T> listModel(linesCount: Int, options: ListViewOptions = ListViewOptions(), selection: (HandlerScope, List<T>) -> elnovia.model.Propagate, item: (Int) -> ListItem<T>): ListModel<T> {
  val handler = fleet.compose.theme.components.rememberHandlerScope()
  val cursor = androidx.compose.runtime.remember { StateCell(androidx.compose.runtime.mutableStateOf(ListViewState())) }
  val query = (options.speedSearch as? SpeedSearchOptions.Custom)?.filtersState?.read()?.content.orEmpty()
  val items = (0 until linesCount).map(item).filter { query.isBlank() || it.filters?.contains(query, ignoreCase = true) != false }
  return ListModel(items, cursor, { selection(handler(), it) }, options)
}

@Composable
fun <T> listView(model: ListModel<T>, modifier: Modifier = Modifier, focusable: Boolean = false) = Box(modifier) { ElnoviaContext().listView(model, focusable) }

@Composable
fun <T> listView(listModel: ListModel<T>, focusable: Boolean = false) = ElnoviaContext().listView(listModel, focusable)

val defaultListCellHeight: Dp = 24.dp

fun defaultListCellModifier(colors: ItemCellColors): Modifier = Modifier.fillMaxWidth().background(colors.background).border(1.dp, colors.border)

/** A row of a list in the colours [colors] gives for it. */
@Composable
fun defaultListCell(opts: ListItemOpts, colors: (ListItemOpts) -> ItemCellColors, content: @Composable (ItemCellColors) -> Unit) {
  val cellColors = colors(opts)
  Box(defaultListCellModifier(cellColors).padding(horizontal = 6.dp, vertical = 2.dp)) { content(cellColors) }
}
