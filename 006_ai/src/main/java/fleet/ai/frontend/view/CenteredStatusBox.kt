/*
 * Draws the chat status button centred inside a Box on the given context. It passes the Box's own
 * scope to ChatStatusButtonBox, so the button is laid out as a child of that Box.
 */
package fleet.ai.frontend.view

import androidx.compose.foundation.layout.Box
import androidx.compose.ui.Alignment

import fleet.ai.frontend.api.internal.AiAssistantTabEntity

import androidx.compose.runtime.Composable
import elnovia.ElnoviaContext

internal class CenteredStatusBox(val tabEntity: AiAssistantTabEntity) : @Composable (ElnoviaContext) -> Unit {
  @Composable override fun invoke(scope: ElnoviaContext) {
    scope.Box(
      contentAlignment = Alignment.Center,
      content = { ChatStatusButtonBox(tabEntity)(this) },
    )
  }
}
