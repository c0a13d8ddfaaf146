// Stand-in for the host's lists: items with values, a cursor, and a handler of selection.
package elnovia.ui.components.list

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import elnovia.ElnoviaContext
import elnovia.StateCell
import kotlinx.collections.immutable.PersistentSet

class ListItem<T>(val key: Any, val value: T, val label: @Composable ElnoviaContext.() -> Unit)

/** The cursor of a list view. */
data class ListViewState(val cursor: Any? = null)

/** Sizes and expanded items of a list's layout. */
data class ListState(val sizeByLeaf: Map<Any, Int>?, val expanded: PersistentSet<Any>)

data class ListModel<T>(val items: List<ListItem<T>>, val selectionModel: StateCell<ListViewState>, val onSelect: ((List<T>) -> Unit)? = null) {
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

@Composable
fun <T> ElnoviaContext.listView(model: ListModel<T>) {
  Column {
    for (item in model.items) {
      val selected = model.selectionModel.value.cursor == item.key
      Box(Modifier.fillMaxWidth().background(if (selected) Color(0xFFB3D4FF) else Color.White).clickable { model.select(item.key) }.padding(4.dp)) {
        item.label(this@listView)
      }
    }
  }
}
