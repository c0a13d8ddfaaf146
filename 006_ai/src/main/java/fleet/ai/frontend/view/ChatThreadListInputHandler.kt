/*
 * A handler taking a HandlerScope and a text string, using neither of them.
 */
package fleet.ai.frontend.view

import elnovia.ui.events.HandlerScope

internal object ChatThreadListInputHandler : (HandlerScope, String) -> Unit {
  @Suppress("unused")
  override fun invoke(scope: HandlerScope, text: String) {}
}
