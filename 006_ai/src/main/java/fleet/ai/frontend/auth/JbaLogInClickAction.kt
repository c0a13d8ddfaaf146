/*
 * Click handler that runs the JBALogIn authentication action through the handler's action context;
 * a single shared object serves every click.
 */
package fleet.ai.frontend.auth

import fleet.authentication.AuthenticationActionId

import elnovia.model.performAction
import elnovia.ui.events.HandlerScope

private object JbaLogInClickAction : (HandlerScope) -> Unit {
  override fun invoke(handlerScope: HandlerScope) {
    handlerScope.actionContext.performAction(AuthenticationActionId.JBALogIn)
  }
}
