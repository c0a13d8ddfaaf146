// Stand-in for the host's scroll positions.
package elnovia.ui.core

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

enum class ScrollDirection { VERTICAL, HORIZONTAL }

data class ScrollState(val x: Dp, val y: Dp, val contentSize: androidx.compose.ui.unit.DpSize? = null) {
  fun updatePosition(x: Dp = this.x, y: Dp = this.y): ScrollState = copy(x = x, y = y)

  companion object {
    fun empty(): ScrollState = ScrollState(0.dp, 0.dp)
  }
}
