package fleet.ai.frontend.view

import androidx.compose.foundation.layout.BoxScope

import fleet.ai.frontend.api.cloud.AiAuthenticationError

/**
 * Box content that shows the notification plaque for an authentication error.
 */
internal class NotificationPlaqueBox(val error: AiAuthenticationError) : (BoxScope) -> Unit {
  override fun invoke(box: BoxScope) {
    box.notificationPlaque(error)
  }
}
