/*
 * Wraps chatStatusButton for one tab as a composable function object that runs inside a caller's
 * BoxScope.
 */
package fleet.ai.frontend.view

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

import fleet.ai.frontend.api.internal.AiAssistantTabEntity

internal class ChatStatusButtonBox(val tabEntity: AiAssistantTabEntity) : @Composable (BoxScope) -> Unit {
  @Composable override fun invoke(box: BoxScope) {
    box.chatStatusButton(tabEntity)
  }
}
