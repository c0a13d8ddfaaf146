/*
 * Renders a Refresh button for the too-many-requests state; pressing it performs the login action
 * again.
 */
package fleet.ai.frontend.auth

import androidx.compose.runtime.Composable

import fleet.authentication.AuthenticationActionId
import fleet.compose.theme.ai.aiLargeButtonStyle
import fleet.compose.theme.components.Button

import elnovia.ElnoviaContext
import elnovia.model.performAction

internal object TooManyRequestsScreen : @Composable (ElnoviaContext) -> Unit {
  @Composable override fun invoke(context: ElnoviaContext): Unit = with(context) {
    // While a cloud login is in progress, the button is disabled and shows its in-progress text,
    // so the login action cannot be triggered a second time.
    val loginInProgress = isCloudLoginInProgress()
    val refreshButtonStyle = aiLargeButtonStyle()
    Button(
      text = "Refresh",
      style = refreshButtonStyle,
      enabled = !loginInProgress,
      shootingText = "Refreshing…",
      shooting = loginInProgress,
      onClick = { actionContext.performAction(AuthenticationActionId.jBALogIn) })
  }
}
