// Stand-in for the host's completion list layout: its inset, indent and size.
package fleet.frontend.code.completion.ui

import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import elnovia.ElnoviaContext
import elnovia.StateCell

val completionListVerticalContentInset: Dp = 4.dp

fun ElnoviaContext.completionListIndent(): Dp = 8.dp

/** At most ten rows high; a compact list is exactly as high as its rows. */
fun Modifier.completionListSizing(isCompact: Boolean, intrinsicHeight: Dp, cellHeight: Dp): Modifier =
  heightIn(max = if (isCompact) intrinsicHeight else minOf(intrinsicHeight, cellHeight * 10))

@Composable
fun completionSizeState(isCompact: Boolean, cellHeight: Dp, width: StateCell<Dp>): StateCell<DpSize> =
  androidx.compose.runtime.remember { StateCell.Constant(DpSize(width.read(), cellHeight * (if (isCompact) 5 else 10))) }
