// Stand-in for the host's scroll container: its content in a column that scrolls, from where its state says.
package elnovia.ui.components

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import elnovia.ElnoviaContext
import elnovia.StateCell
import elnovia.ui.core.ScrollDirection
import elnovia.ui.core.ScrollState

enum class ScrollBarVisibility { ALWAYS_VISIBLE, AUTO, HIDDEN }

/** Content fades out at the edges of the scroll over [padding], into [color]. */
class FadeOptions(val color: Color, val padding: PaddingValues)

/** The content of a column: a context of the toolkit that is also the column's scope. */
class ColumnContext(column: ColumnScope) : ElnoviaContext(), ColumnScope by column

@Composable
fun Any.scroll(
  direction: ScrollDirection,
  scrollPositionState: StateCell<ScrollState>? = null,
  model: StateCell<ScrollState>? = null,
  fade: FadeOptions? = null,
  visibility: ScrollBarVisibility = ScrollBarVisibility.AUTO,
  content: @Composable ElnoviaContext.() -> Unit,
) {
  val start = (scrollPositionState ?: model)?.value ?: ScrollState.empty()
  val density = LocalDensity.current
  val scroll = rememberScrollState(with(density) { (if (direction == ScrollDirection.VERTICAL) start.y else start.x).roundToPx() })
  Column(if (direction == ScrollDirection.VERTICAL) Modifier.verticalScroll(scroll) else Modifier.horizontalScroll(scroll)) { ElnoviaContext().content() }
}

/** The scroll state of a list that starts at its end: the same state, read from the end. */
fun invertedScroll(model: StateCell<ScrollState>): StateCell<ScrollState> = model
