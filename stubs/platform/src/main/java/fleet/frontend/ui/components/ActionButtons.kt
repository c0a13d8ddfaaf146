// Stand-in for the host's action buttons: a button that performs the action of a trigger on the context it is in.
package fleet.frontend.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import elnovia.model.Trigger
import elnovia.model.performAction
import fleet.compose.theme.components.Button
import fleet.compose.theme.components.ButtonStyle
import fleet.compose.theme.components.ghostButtonStyle
import fleet.frontend.icons.IconKey

@Composable
fun ActionGhostButton(actionId: Trigger, icon: IconKey, tooltip: String, modifier: Modifier = Modifier) =
  ActionGhostButton(actionId, ghostButtonStyle(), icon, tooltip, modifier)

@Composable
fun ActionGhostButton(
  actionId: Trigger,
  style: ButtonStyle,
  icon: IconKey? = null,
  tooltip: String? = null,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  keys: List<Any?> = emptyList(),
  text: String? = null,
  autoFocus: Boolean = false,
) = Button(text = text ?: tooltip, style = style, icon = icon, enabled = enabled, modifier = modifier, onClick = { actionContext.performAction(actionId) })

@Composable
fun actionButton(actionId: Trigger, text: String, tooltip: String, style: ButtonStyle? = null) =
  Button(text = text, style = style, onClick = { actionContext.performAction(actionId) })
