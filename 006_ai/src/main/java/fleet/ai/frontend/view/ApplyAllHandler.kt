/*
 * Button click handler that, when invoked, performs the action built by applyAllAction for one
 * chat message and its plugin scope.
 */
package fleet.ai.frontend.view

import fleet.ai.frontend.api.internal.ChatComponentEntity
import fleet.ai.frontend.editor.applyAllAction
import fleet.kernel.plugins.PluginScope

import elnovia.model.performAction
import elnovia.ui.events.HandlerScope

internal class ApplyAllHandler(
    private val pluginScope: PluginScope,
    private val messageEntity: ChatComponentEntity,
) : (HandlerScope) -> Unit {
    override fun invoke(button: HandlerScope) {
        // A new action is built on each click and performed in the clicked button's action
        // context.
        button.actionContext.performAction(applyAllAction(pluginScope, messageEntity))
    }
}
