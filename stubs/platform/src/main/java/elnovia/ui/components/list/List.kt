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
