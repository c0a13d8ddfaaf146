/*
 * Click handler that opens a fixed purchase URL through the window manager of the handler's action
 * context.
 */
package fleet.ai.frontend.auth

import fleet.frontend.actions.windowManager

import elnovia.ui.events.HandlerScope
import elnovia.windowManagement.extensions.openUrl

object ChooseLicenseBuyLink : (HandlerScope) -> Unit {
    override fun invoke(button: HandlerScope) {
        button.actionContext.windowManager.openUrl("https://www.jetbrains.com/shop/buy?item=P:N:AIP")
    }
}
