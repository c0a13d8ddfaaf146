/*
 * Places MessageListColumn inside a Column on the given context and passes the same tab and scroll
 * command down. MessageListScroll nests this as one layer of the message list.
 */
package fleet.ai.frontend.view

import androidx.compose.foundation.layout.Column

import fleet.ai.frontend.api.internal.AiAssistantTabEntity

import androidx.compose.runtime.Composable
import elnovia.ElnoviaContext
import elnovia.StateCell

internal class MessageListContainer(val aiTab: AiAssistantTabEntity, val scrollToTheEndCommand: StateCell<Unit?>) : @Composable (ElnoviaContext) -> Unit {
  @Composable override fun invoke(container: ElnoviaContext) {
    container.Column(
      content = { MessageListColumn(aiTab, scrollToTheEndCommand)(this) },
    )
  }
}
