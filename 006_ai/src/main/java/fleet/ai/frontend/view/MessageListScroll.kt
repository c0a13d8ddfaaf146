package fleet.ai.frontend.view

import fleet.ai.frontend.api.internal.AiAssistantTabEntity
import fleet.compose.foundation.text.selection.NoriaSelectionContainer

import elnovia.ElnoviaContext
import elnovia.StateCell

/**
 * Wraps the message list in a NoriaSelectionContainer; the command cell is only passed down.
 */
internal class MessageListScroll(val aiTab: AiAssistantTabEntity, val scrollToTheEndCommand: StateCell<Unit?>) : (ElnoviaContext) -> Unit {
  override fun invoke(scroll: ElnoviaContext) {
    scroll.NoriaSelectionContainer(
      content = MessageListContainer(aiTab, scrollToTheEndCommand),
    )
  }
}
