/*
 * Fills a column with a tab's chat messages, then adds reserved empty space and ends with a scroll
 * target. That target is where the view scrolls to when a scroll-to-the-end command is pending.
 */
package fleet.ai.frontend.view

import androidx.compose.runtime.Composable

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.ui.Modifier

import fleet.ai.frontend.api.internal.AiAssistantTabEntity
import fleet.ai.frontend.api.internal.messages
import fleet.ai.frontend.settings.aiThreadsEnabled
import fleet.compose.theme.components.ScrollTarget

import elnovia.StateCell

internal class MessageListColumn(val aiTab: AiAssistantTabEntity, val scrollToTheEndCommand: StateCell<Unit?>) : @Composable (ColumnScope) -> Unit {
  @Composable override fun invoke(column: ColumnScope) {
    // With threads enabled, messages are rendered by thread; otherwise the chat's flat message
    // list is rendered.
    if (aiThreadsEnabled()) {
      column.renderByThreads(aiTab)
    } else {
      column.renderMessageList(aiTab, aiTab.chat.messages())
    }

    // The spacer takes the height chatStatusButtonPreservedSpaceHeight returns and sits between
    // the last message and the target.
    column.Spacer(Modifier.height(column.chatStatusButtonPreservedSpaceHeight()))

    // The target comes last, so scrolling to it reaches the end of the list.
    column.ScrollTarget(handler = { ScrollTargetHandler(column, scrollToTheEndCommand)(it) })
  }
}
