// Stand-in for the host's focus modifiers: the data a focused component puts into the action context, and focus
// that can't land on a component.
package fleet.compose.foundation

import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester

/** What the component puts into the action context while it or its children have the focus. */
fun Modifier.focusData(body: FocusDataContext.() -> Unit): Modifier = this.then(FocusDataModifier(body))

/** Data of the action context, put by a focused component. */
class FocusDataModifier(val body: FocusDataContext.() -> Unit) : Modifier.Element

/** The component takes the focus when its panel is entered. */
fun Modifier.defaultFocusOnEnter(focusRequester: FocusRequester): Modifier = focusRequester(focusRequester)

fun Modifier.nonFocusable(): Modifier = focusProperties { canFocus = false }
