/*
 * Composable renderer for the stop action that draws a toolbar button labeled Stop Generating with
 * the stop icon and fires the action through its identifier as a Trigger.
 */
package fleet.ai.frontend.terminal

import androidx.compose.runtime.Composable

import fleet.compose.theme.components.ToolbarActionButton
import fleet.frontend.icons.IconKeys
import elnovia.ElnoviaContext
import elnovia.model.Action
import elnovia.model.Trigger

internal class StopButtonLambda(private val stopAction: Action) : @Composable (ElnoviaContext) -> Unit {
  @Composable override fun invoke(context: ElnoviaContext) {
    context.ToolbarActionButton("Stop Generating", stopAction.identifier as Trigger, IconKeys.stop, true)
  }
}
