/*
 * Handler that opens a fixed support request form through the window manager taken from the
 * handler's action context.
 */
package fleet.ai.frontend.auth

import fleet.frontend.actions.windowManager

import elnovia.ui.events.HandlerScope
import elnovia.windowManagement.extensions.openUrl

internal object FailedToLogInContactSupportAction : (HandlerScope) -> Unit {
  override fun invoke(button: HandlerScope) {
    button.actionContext.windowManager.openUrl("https://support.example/hc/en-us/requests/new?ticket_form_id=6968654445330")
  }
}
