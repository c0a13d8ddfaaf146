/*
 * Turns a click into a call to a custom send action with the text currently in the input.
 */
package fleet.ai.frontend.view

import fleet.ai.frontend.api.internal.AiChatSendAction
import fleet.kernel.plugins.PluginScope
import kotlinx.coroutines.launch
import elnovia.read
import elnovia.model.components.TextInputData
import elnovia.ui.components.TextInputModel
import elnovia.ui.events.HandlerScope

/**
 * Builds the handler and runs it at once with the HandlerScope taken from the context.
 */
context(handlerScope: HandlerScope)
internal fun PluginScope.sendFromCustom(customSend: AiChatSendAction, textInputModel: TextInputModel) =
  CustomSendClickHandler(this, customSend, textInputModel)(handlerScope)

internal class CustomSendClickHandler(
  private val pluginScope: PluginScope,
  private val customSend: AiChatSendAction,
  private val textInputModel: TextInputModel,
) : (HandlerScope) -> Unit {
  override fun invoke(handlerScope: HandlerScope) {
    pluginScope.launch {
      // The read runs inside the launched coroutine, so it sees the input's state when the
      // coroutine runs; the input is not cleared here.
      customSend.onSend(handlerScope.read(textInputModel.state).content)
    }
  }
}
