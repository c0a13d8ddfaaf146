package fleet.ai.frontend.view

import androidx.compose.foundation.layout.BoxScope

import fleet.ai.frontend.api.internal.AiAssistantTabEntity

/**
 * Box content that draws the chat status button for the given tab.
 */
internal class ChatStatusButtonBox(val tabEntity: AiAssistantTabEntity) : (BoxScope) -> Unit {
  override fun invoke(box: BoxScope) {
    box.chatStatusButton(tabEntity)
  }
}
