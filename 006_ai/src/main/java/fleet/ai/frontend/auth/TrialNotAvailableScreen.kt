/*
 * Lays out the trial-not-available screen. It shows a button that runs the login action again,
 * then a button that opens the purchase page, then the license check link, with 8 dp spacers
 * between them.
 */
package fleet.ai.frontend.auth

import androidx.compose.runtime.Composable

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fleet.authentication.AuthenticationActionId
import fleet.compose.theme.ai.aiButtonStyle
import fleet.compose.theme.ai.aiLargeButtonStyle
import fleet.compose.theme.components.Button
import fleet.compose.theme.components.largeButtonStyle
import fleet.frontend.actions.getWindowManager

import elnovia.ElnoviaContext
import elnovia.model.performAction
import elnovia.windowManagement.extensions.openUrl

internal object TrialNotAvailableScreen : @Composable (ElnoviaContext) -> Unit {
  @Composable override fun invoke(context: ElnoviaContext): Unit = with(context) {
    // Both buttons read this one flag, so neither can be pressed while a cloud login is underway.
    val loginInProgress = isCloudLoginInProgress()
    val primaryBButtonStyle = aiLargeButtonStyle()
    Button(
      text = "Request Trial Again",
      style = primaryBButtonStyle,
      enabled = !loginInProgress,
      onClick = { actionContext.performAction(AuthenticationActionId.jBALogIn) })
    Spacer(Modifier.height(8.dp))
    // Starts from the AI button style and copies in only the decorations of the large button
    // style.
    val buyButtonStyle = aiButtonStyle().copy(largeButtonStyle().decorations)
    Button(text = "Get JetBrains AI Pro…", enabled = !loginInProgress, style = buyButtonStyle) {
      actionContext.getWindowManager().openUrl("https://www.jetbrains.com/shop/buy?item=P:N:AIP")
    }
    Spacer(Modifier.height(8.dp))
    checkLicenseLink()
  }
}
