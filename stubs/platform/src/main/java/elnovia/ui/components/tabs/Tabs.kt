// Stand-in for the host's tabs: a row of labels over the selected tab's content.
package elnovia.ui.components.tabs

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import elnovia.ElnoviaContext
import elnovia.StateCell

class Tab<K>(val key: K, val label: @Composable ElnoviaContext.(K, Boolean, Boolean) -> Unit, val content: @Composable ElnoviaContext.() -> Unit)

@Composable
fun <K> ElnoviaContext.tabs(tabs: List<Tab<K>>, selectedTab: StateCell<K>, onClose: (Any?, Any?, Any?, Any?) -> Unit = { _, _, _, _ -> }) {
  Column {
    Row(Modifier.background(Color(0xFFEDEDED))) {
      for (tab in tabs) {
        val selected = tab.key == selectedTab.value
        Box(Modifier.background(if (selected) Color.White else Color(0xFFEDEDED)).clickable { selectedTab.value = tab.key }.padding(8.dp, 4.dp)) {
          tab.label(this@tabs, tab.key, selected, false)
        }
      }
    }
    tabs.firstOrNull { it.key == selectedTab.value }?.content?.invoke(this@tabs)
  }
}
