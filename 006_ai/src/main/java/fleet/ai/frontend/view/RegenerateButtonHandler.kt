/*
 * Button handler that puts the Regenerate chat command into the action context and then triggers
 * the chat command action.
 */
package fleet.ai.frontend.view

import fleet.ai.frontend.AiActions
import fleet.ai.frontend.actions.AiDataKeys
import fleet.ai.frontend.api.AiChatCommand

import elnovia.model.performAction
import elnovia.ui.events.HandlerScope

/**
 * Invoking the handler here runs it at once on this scope instead of returning it.
 */
internal fun HandlerScope.regenerateAction() = RegenerateButtonHandler(this)

private object RegenerateButtonHandler : (HandlerScope) -> Unit {
    override fun invoke(button: HandlerScope) {
        // The action is performed on the context returned by put, which carries the Regenerate
        // command.
        button.actionContext.put(AiDataKeys.aiChatCommand, AiChatCommand.Regenerate).performAction(AiActions.ChatCommand.trigger)
    }
}
