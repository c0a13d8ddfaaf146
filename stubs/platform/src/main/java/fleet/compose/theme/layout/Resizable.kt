// Stand-in for the host's resizable boxes; this one keeps the size it is given.
package fleet.compose.theme.layout

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import elnovia.StateCell
import fleet.compose.theme.Edge
import java.util.EnumSet

@Composable
fun Resizable(modifier: Modifier = Modifier, proposedSize: StateCell<DpSize>? = null, enabledEdges: EnumSet<Edge> = EnumSet.noneOf(Edge::class.java), content: @Composable BoxScope.() -> Unit) =
  Box(modifier, content = content)
