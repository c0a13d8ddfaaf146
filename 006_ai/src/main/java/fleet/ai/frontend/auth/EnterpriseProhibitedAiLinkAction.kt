/*
 * Handler that opens a fixed help article on enabling the assistant for a company, through the
 * window manager from the handler's action context.
 */
package fleet.ai.frontend.auth

import fleet.frontend.actions.windowManager

import elnovia.ui.events.HandlerScope
import elnovia.windowManagement.extensions.openUrl

internal object EnterpriseProhibitedAiLinkAction : (HandlerScope) -> Unit {
  override fun invoke(aiLink: HandlerScope) {
    aiLink.actionContext.windowManager.openUrl("https://sales.example/hc/en-gb/articles/14753675807506-How-do-I-enable-AI-Assistant-for-my-company")
  }
}
