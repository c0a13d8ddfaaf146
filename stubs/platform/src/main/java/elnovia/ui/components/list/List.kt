// Stand-in for the host's list options.
package elnovia.ui.components.list

import androidx.compose.ui.unit.Dp
import elnovia.StateCell
import androidx.compose.ui.unit.dp

enum class ListViewLayoutStrategy { Lazy, EagerCompleteExpensive }

sealed class SpeedSearchOptions {
  class Default : SpeedSearchOptions()
  data object None : SpeedSearchOptions()

  /** Speed search over the text of [filtersState]. */
  class Custom(val cell: StateCell<Boolean>, val filtersState: StateCell<elnovia.model.components.TextInputData>, val isNavigationHandledOutside: Boolean, val moveCursorStrategy: MoveCursorStrategy) : SpeedSearchOptions()

  enum class MoveCursorStrategy { NONE, FIRST_MATCH }
}

class ListViewOptions(
  val autoSizeX: Boolean = false,
  val autoSizeY: Boolean = false,
  val stickySelection: Boolean = true,
  val contentPadding: androidx.compose.foundation.layout.PaddingValues = androidx.compose.foundation.layout.PaddingValues(0.dp),
  val isKeyboardNavigationTerminal: Boolean = false,
  val speedSearch: SpeedSearchOptions = SpeedSearchOptions.None,
  val itemTopPadding: Dp = 0.dp,
)

fun defaultListItemSpacing(): Dp = 2.dp

/** How a list row is drawn: whether it is selected or under the cursor, and the matcher of the list's search. */
data class ListItemOpts(
  val isSelected: Boolean = false,
  val isCursor: Boolean = false,
  val selectionBorderEnabled: Boolean = false,
  val matcher: fleet.frontend.ui.TextMatcher? = null,
)
