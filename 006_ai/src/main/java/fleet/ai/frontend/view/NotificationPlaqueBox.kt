/*
 * Wraps notificationPlaque for one authentication error as a composable function object run inside
 * a caller's BoxScope.
 */
package fleet.ai.frontend.view

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

import fleet.ai.frontend.api.cloud.AiAuthenticationError

internal class NotificationPlaqueBox(val error: AiAuthenticationError) : @Composable (BoxScope) -> Unit {
  @Composable override fun invoke(box: BoxScope) {
    box.notificationPlaque(error)
  }
}
