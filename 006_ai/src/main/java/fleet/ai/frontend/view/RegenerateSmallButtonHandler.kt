/*
 * Runs the Regenerate chat command: Regenerate goes into the handler scope's action context, and
 * the ChatCommand action is then triggered with that context.
 */
package fleet.ai.frontend.view

import fleet.ai.frontend.AiActions
import fleet.ai.frontend.actions.AiDataKeys
import fleet.ai.frontend.api.AiChatCommand

import elnovia.model.performAction
import elnovia.ui.events.HandlerScope

/**
 * Same behaviour as RegenerateButtonHandler: put Regenerate into the context, then trigger
 * ChatCommand.
 */
internal fun HandlerScope.regenerateSmallAction() = RegenerateSmallButtonHandler(this)

/**
 * regenerateSmallAction invokes this handler at once instead of returning it.
 */
private object RegenerateSmallButtonHandler : (HandlerScope) -> Unit {
    override fun invoke(button: HandlerScope) {
        button.actionContext.put(AiDataKeys.aiChatCommand, AiChatCommand.Regenerate).performAction(AiActions.ChatCommand.trigger)
    }
}
