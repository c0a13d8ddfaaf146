// Stand-in for the host's split view: two parts side by side or stacked, sized by a ratio.
package elnovia.ui.components.split

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import elnovia.ElnoviaContext
import elnovia.StateCell

enum class SplitDirection { HORIZONTAL, VERTICAL }

enum class SplitPart { FIRST, SECOND }

sealed class StretchPolicy {
  enum class Snap { Disabled, Enabled }

  /** Keeps [part] at [size], never below [minSize]. */
  data class PartPreserve(val part: SplitPart, val size: Dp, val minSize: Dp, val snap: Snap) : StretchPolicy()

  data class Proportional(val ratio: Float) : StretchPolicy()
}

data class SplitState(val policy: StretchPolicy) {
  companion object {
    fun fromPolicy(policy: StretchPolicy) = SplitState(policy)
  }
}

@Composable
fun ElnoviaContext.splitView(
  direction: SplitDirection,
  stretchPolicy: StretchPolicy = StretchPolicy.Proportional(0.5f),
  initialState: StateCell<SplitState>? = null,
  content: @Composable ElnoviaContext.(SplitPart) -> Unit,
) {
  val policy = initialState?.value?.policy ?: stretchPolicy
  val divider = Modifier.background(Color.Gray)
  if (direction == SplitDirection.HORIZONTAL) androidx.compose.foundation.layout.Row(Modifier.fillMaxSize()) {
    val first = when (policy) {
      is StretchPolicy.PartPreserve -> Modifier.width(policy.size).fillMaxHeight()
      is StretchPolicy.Proportional -> Modifier.fillMaxWidth(policy.ratio).fillMaxHeight()
    }
    Box(first) { content(SplitPart.FIRST) }
    Box(divider.width(1.dp).fillMaxHeight())
    Box(Modifier.fillMaxSize()) { content(SplitPart.SECOND) }
  } else Column(Modifier.fillMaxSize()) {
    Box(Modifier.fillMaxWidth()) { content(SplitPart.FIRST) }
    Box(Modifier.fillMaxSize()) { content(SplitPart.SECOND) }
  }
}

/** Split content given part by part. */
class SplitContext {
  internal var firstRule: (@Composable (ElnoviaContext) -> Unit)? = null
  internal var secondRule: (@Composable (ElnoviaContext) -> Unit)? = null

  fun first(firstRule: @Composable (ElnoviaContext) -> Unit) {
    this.firstRule = firstRule
  }

  fun second(secondRule: @Composable (ElnoviaContext) -> Unit) {
    this.secondRule = secondRule
  }
}

class SplitModel(val state: StateCell<SplitState>)
