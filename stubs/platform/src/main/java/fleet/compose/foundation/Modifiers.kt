// Stand-in for the host's modifiers of focus and context actions.
package fleet.compose.foundation

import androidx.compose.ui.Modifier
import androidx.compose.foundation.focusGroup
import elnovia.model.Action
import elnovia.model.CommonDataKeys

/** The actions the component offers while it is focused; what is performed from inside it finds them first, then this host's by id. */
fun Modifier.contextActions(vararg actions: Action): Modifier = contextActions(actions.toList())

fun Modifier.contextActions(actions: List<Action>): Modifier {
  actions.forEach { elnovia.model.Actions.register(it) }
  return focusData { put(CommonDataKeys.contextActions, actions) }
}

/** Focus moves among the component's children before it leaves them. */
fun Modifier.focusTraversalScope(): Modifier = focusGroup()
