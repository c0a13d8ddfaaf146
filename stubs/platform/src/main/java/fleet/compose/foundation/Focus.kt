// Stand-in for the host's focus modifiers: the data a focused component puts into the action context, and focus
// that can't land on a component.
package fleet.compose.foundation

import androidx.compose.ui.Modifier
import androidx.compose.ui.modifier.ModifierLocalConsumer
import androidx.compose.ui.modifier.ModifierLocalProvider
import androidx.compose.ui.modifier.ModifierLocalReadScope
import androidx.compose.ui.modifier.modifierLocalOf
import elnovia.model.ActionContext
import elnovia.model.DataKey
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester

/** What the component puts into the action context while it or its children have the focus. */
fun Modifier.focusData(body: FocusDataContext.() -> Unit): Modifier = this.then(FocusDataModifier(body))

/** The focus data of a component's nearest parent that puts some. */
val ModifierLocalFocusData = modifierLocalOf<FocusDataModifier?> { null }

/** Data of the action context, put by a focused component; what is performed from inside it gets its parents' data and its own. */
class FocusDataModifier(val body: FocusDataContext.() -> Unit) : ModifierLocalConsumer, ModifierLocalProvider<FocusDataModifier?> {
  private var parent: FocusDataModifier? = null

  override fun onModifierLocalsUpdated(scope: ModifierLocalReadScope) {
    parent = with(scope) { ModifierLocalFocusData.current }
  }

  override val key get() = ModifierLocalFocusData
  override val value get() = this

  /** The context with the data that the parents put, then this component's. */
  @Suppress("UNCHECKED_CAST")
  fun addTo(context: ActionContext): ActionContext =
    FocusDataContext().apply(body).data.entries.fold(parent?.addTo(context) ?: context) { c, (key, value) -> c.put(key as DataKey<Any?>, value) }
}

/** The component takes the focus when its panel is entered. */
fun Modifier.defaultFocusOnEnter(focusRequester: FocusRequester): Modifier = focusRequester(focusRequester)

fun Modifier.nonFocusable(): Modifier = focusProperties { canFocus = false }
