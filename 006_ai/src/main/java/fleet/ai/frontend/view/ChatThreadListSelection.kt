/*
 * Handles a selection in the chat thread list. It schedules a change that makes the selected
 * thread current in the AI assistant tab, copies the thread's name to the chat, and hides the
 * thread list. The handler returns STOP as soon as the change is scheduled, so the event is not
 * passed on.
 */
package fleet.ai.frontend.view

import com.jetbrains.rhizomedb.exists
import fleet.ai.frontend.api.internal.AiAssistantTabEntity
import fleet.ai.frontend.api.internal.ChatThreadEntity
import fleet.kernel.plugins.PluginScope
import fleet.util.singleOrNullOrThrow
import elnovia.model.Propagate
import elnovia.ui.events.HandlerScope

internal class ChatThreadListSelection(private val pluginScope: PluginScope,
                                      private val aiTab: AiAssistantTabEntity) : (HandlerScope, List<ChatThreadEntity>) -> Propagate {
  override fun invoke(scope: HandlerScope, items: List<ChatThreadEntity>): Propagate {
    // Opens the chosen thread in the tab and closes the thread list
    pluginScope.changeAsync {
      // If no item passes exists(), the let block is skipped, so the current thread and name stay
      // unchanged while the list still closes.
      items.singleOrNullOrThrow { it.exists() }?.let { entity ->
        aiTab.chat.currentThread = entity
        aiTab.chat.name = entity.name
      }
      aiTab.showThreadsList = false
    }
    return Propagate.STOP
  }
}
