package fleet.ai.frontend.terminal

import androidx.compose.runtime.Composable

import fleet.compose.theme.components.ToolbarActionButton
import fleet.frontend.icons.IconKeys
import elnovia.ElnoviaContext
import elnovia.impl.Runtime
import elnovia.model.Action
import elnovia.model.Trigger

internal class StopButtonLambda(private val stopAction: Action) : @Composable (ElnoviaContext) -> Unit {
  @Composable override fun invoke(withModifier: ElnoviaContext) {
    // Every enterScope must be matched by exitScope, or the render scope stays open.
    Runtime.enterScope(withModifier, 326)
    // The action's identifier must be a Trigger, or the cast throws.
    withModifier.ToolbarActionButton("Stop Generating", stopAction.identifier as Trigger, IconKeys.stop, true)
    Runtime.exitScope(withModifier)
  }
}
