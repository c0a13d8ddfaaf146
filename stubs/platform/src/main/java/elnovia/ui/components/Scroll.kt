// Stand-in for the host's scroll container.
package elnovia.ui.components

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import elnovia.ElnoviaContext
import elnovia.StateCell
import elnovia.ui.core.ScrollDirection
import elnovia.ui.core.ScrollState

@Composable
fun ElnoviaContext.scroll(direction: ScrollDirection, scrollPositionState: StateCell<ScrollState>? = null, content: @Composable ElnoviaContext.() -> Unit) {
  val start = scrollPositionState?.value ?: ScrollState.empty()
  val density = LocalDensity.current
  val scroll = rememberScrollState(with(density) { (if (direction == ScrollDirection.VERTICAL) start.y else start.x).roundToPx() })
  Box(if (direction == ScrollDirection.VERTICAL) Modifier.verticalScroll(scroll) else Modifier.horizontalScroll(scroll)) { content() }
}
