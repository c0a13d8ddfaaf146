// Stand-in for the host's list options.
package elnovia.ui.components.list

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

enum class ListViewLayoutStrategy { Lazy, EagerCompleteExpensive }

sealed class SpeedSearchOptions {
  class Default : SpeedSearchOptions()
  data object None : SpeedSearchOptions()
}

fun defaultListItemSpacing(): Dp = 2.dp

/** How a list row is drawn: whether it is selected or under the cursor, and the matcher of the list's search. */
data class ListItemOpts(
  val isSelected: Boolean = false,
  val isCursor: Boolean = false,
  val selectionBorderEnabled: Boolean = false,
  val matcher: fleet.frontend.ui.TextMatcher? = null,
)
