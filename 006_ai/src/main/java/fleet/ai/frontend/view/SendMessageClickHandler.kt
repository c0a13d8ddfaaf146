/*
 * Turns a click into a message sent to the given assistant tab's chat, through sendMessageToChat
 * in the click's handler scope.
 */
package fleet.ai.frontend.view

import fleet.ai.frontend.actions.sendMessageToChat
import fleet.ai.frontend.api.internal.AiAssistantTabEntity
import fleet.kernel.plugins.PluginScope
import elnovia.ui.components.TextInputModel
import elnovia.ui.events.HandlerScope

/**
 * Makes a new handler on each call and runs it at once with the HandlerScope taken from the
 * context.
 */
context(handlerScope: HandlerScope)
internal fun PluginScope.sendFromMessage(textInputModel: TextInputModel, assistantTabEntity: AiAssistantTabEntity) =
  SendMessageClickHandler(this, textInputModel, assistantTabEntity)(handlerScope)

internal class SendMessageClickHandler(
  private val pluginScope: PluginScope,
  private val textInputModel: TextInputModel,
  private val assistantTabEntity: AiAssistantTabEntity,
) : (HandlerScope) -> Unit {
  override fun invoke(handlerScope: HandlerScope) {
    // Passes the input's state cell rather than its text, so reading the message is left to
    // sendMessageToChat.
    handlerScope.sendMessageToChat(
      pluginScope,
      textInputModel.state,
      assistantTabEntity
    )
  }
}
