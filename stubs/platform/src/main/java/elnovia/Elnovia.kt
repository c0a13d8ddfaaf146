// Stand-in for the host's UI toolkit core: a context for composables, state cells and closures, over Compose.
package elnovia

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocal
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** What an action or closure runs in. */
interface ClosureContext {
  fun <T> read(cell: StateCell<T>): T = cell.read()
}

/** What reads the UI state: the theme, cells and entities. */
interface ReadScope

/** The receiver of the UI functions; a renderer that is not composable emits its content into it. */
open class ElnoviaContext : ClosureContext, ReadScope {
  private val emitted = mutableListOf<@Composable ElnoviaContext.() -> Unit>()

  fun emit(content: @Composable ElnoviaContext.() -> Unit) {
    emitted += content
  }

  /** Draws what was emitted. */
  @Composable
  fun Emitted() = emitted.toList().forEach { it() }

  @Composable
  fun <T> remember(vararg keys: Any?, calculation: () -> T): T = androidx.compose.runtime.remember(*keys) { calculation() }

  @Composable
  fun <T> getCurrent(local: CompositionLocal<T>): T = local.current

  @Composable
  fun Row(
    modifier: androidx.compose.ui.Modifier = androidx.compose.ui.Modifier,
    horizontalArrangement: Arrangement.Horizontal = Arrangement.spacedBy(4.dp),
    verticalAlignment: Alignment.Vertical = Alignment.CenterVertically,
    clip: Boolean = false,
    content: @Composable RowContext.() -> Unit,
  ) = androidx.compose.foundation.layout.Row(if (clip) modifier.clipToBounds() else modifier, horizontalArrangement, verticalAlignment) { RowContext(this).content() }

  @Composable
  fun Text(text: String, color: Color = Color.Unspecified) = BasicText(text, style = TextStyle(color = if (color == Color.Unspecified) Color.Black else color, fontSize = 13.sp))
}

@Composable
fun <T> ElnoviaContext.remember(calculation: () -> T): T = androidx.compose.runtime.remember { calculation() }

/** A value the UI reads and handlers write. */
class StateCell<T>(private val state: MutableState<T>) {
  fun read(): T = state.value

  /** Sets the value that [f] makes of the current one. */
  fun update(f: (T) -> T) {
    state.value = f(state.value)
  }

  /** The value, read without making the reader depend on it. */
  fun readNonReactive(): T = androidx.compose.runtime.snapshots.Snapshot.withoutReadObservation { state.value }

  companion object {
    /** A cell that keeps [value]. */
    fun <T> Constant(value: T): StateCell<T> = StateCell(mutableStateOf(value))
  }

  var value: T
    get() = state.value
    set(v) {
      state.value = v
    }
}

fun <T> StateCell<T>.set(value: T) {
  this.value = value
}

@Composable
fun <T> Any.state(vararg keys: Any?, init: () -> T): StateCell<T> = androidx.compose.runtime.remember(*keys) { StateCell(mutableStateOf(init())) }

/** Content keyed in its column, so that it keeps its state apart from its siblings'. */
@Composable
fun androidx.compose.foundation.layout.ColumnScope.scope(key: Any?, content: @Composable ElnoviaContext.() -> Unit) =
  androidx.compose.runtime.key(key) { ElnoviaContext().content() }

fun <T> readNonReactive(cell: StateCell<T>): T = cell.readNonReactive()

/** Reads the cell; in composition, the reader is drawn again when it changes. */
fun <T> Any.read(cell: StateCell<T>): T = cell.read()

/** The value [calculation] gives once for this place of the composition. */
@Composable
fun <T> Any.memo(vararg keys: Any?, calculation: () -> T): T = androidx.compose.runtime.remember(*keys) { calculation() }

/** The content of a row: a context of the toolkit that is also the row's scope. */
class RowContext(row: androidx.compose.foundation.layout.RowScope) : ElnoviaContext(), androidx.compose.foundation.layout.RowScope by row

@Composable
@JvmName("getCurrentIn")
fun <T> Any.getCurrent(local: CompositionLocal<T>): T = local.current

@Composable
@JvmName("memoOf")
fun <T> Any.memo(calculation: () -> T): T = androidx.compose.runtime.remember { calculation() }

