package fleet.ai.frontend.view

import fleet.ai.frontend.AiActions
import fleet.ai.frontend.actions.AiDataKeys
import fleet.ai.frontend.api.AiChatCommand

import elnovia.model.performAction
import elnovia.ui.events.HandlerScope

/**
 * Same behaviour as RegenerateButtonHandler1: put Regenerate into the context, then trigger
 * ChatCommand.
 */
internal fun HandlerScope.regenerateSmallAction() = RegenerateButtonHandler2(this)

private object RegenerateButtonHandler2 : (HandlerScope) -> Unit {
    override fun invoke(button: HandlerScope) {
        button.actionContext.put(AiDataKeys.aiChatCommand, AiChatCommand.Regenerate).performAction(AiActions.ChatCommand.trigger)
    }
}
