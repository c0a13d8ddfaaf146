/*
 * Wraps the message list in a NoriaSelectionContainer, with the Column from MessageListContainer
 * inside that container. The tab and the scroll-to-the-end command are passed down unchanged.
 */
package fleet.ai.frontend.view

import fleet.ai.frontend.api.internal.AiAssistantTabEntity
import fleet.compose.foundation.text.selection.NoriaSelectionContainer

import androidx.compose.runtime.Composable
import elnovia.ElnoviaContext
import elnovia.StateCell

internal class MessageListScroll(val aiTab: AiAssistantTabEntity, val scrollToTheEndCommand: StateCell<Unit?>) : @Composable (ElnoviaContext) -> Unit {
  @Composable override fun invoke(scroll: ElnoviaContext) {
    scroll.NoriaSelectionContainer(
      content = { MessageListContainer(aiTab, scrollToTheEndCommand)(this) },
    )
  }
}
