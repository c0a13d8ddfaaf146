// Stand-in for the host's scroll positions.
package elnovia.ui.core

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

enum class ScrollDirection { VERTICAL, HORIZONTAL }

data class ScrollState(val x: Dp = 0.dp, val y: Dp = 0.dp, val contentSize: androidx.compose.ui.unit.DpSize? = null) {
  fun updatePosition(x: Dp = this.x, y: Dp = this.y): ScrollState = copy(x = x, y = y)

  companion object {
    fun empty(): ScrollState = ScrollState(0.dp, 0.dp)
  }
}

/** Identifies an overlay host, where popups of its content are drawn. */
interface OverlayHostKey

/** Scrolls the list so that the target shows, then runs [onScrollFinished]. */
@androidx.compose.runtime.Composable
fun androidx.compose.foundation.layout.ColumnScope.scrollTo(target: fleet.compose.theme.components.ScrollTarget, density: androidx.compose.ui.unit.Density, kind: elnovia.model.components.ScrollKind, onScrollFinished: () -> Unit) {
  androidx.compose.runtime.LaunchedEffect(target) {
    target.requester.bringIntoView()
    onScrollFinished()
  }
}

