/*
 * Renders the failed-login controls: a login button driven by isLoginInProgress, an 8 dp gap, then
 * a secondary Contact Support button backed by FailedToLogInContactSupportAction.
 */
package fleet.ai.frontend.auth

import androidx.compose.runtime.Composable

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fleet.compose.theme.ai.aiLargeSecondaryButtonStyle
import fleet.compose.theme.components.Button

import elnovia.ElnoviaContext

internal object FailedToLogInContent : @Composable (ElnoviaContext) -> Unit {
  @Composable override fun invoke(accessErrorScreen: ElnoviaContext) {
    accessErrorScreen.JbaLogInButton(isLoginInProgress())
    accessErrorScreen.Spacer(modifier = Modifier.height(8.dp))
    // Disabled while isCloudLoginInProgress returns true, which is a different check from the one
    // given to the login button.
    accessErrorScreen.Button(
      text = "Contact Support…",
      enabled = !isCloudLoginInProgress(),
      style = accessErrorScreen.aiLargeSecondaryButtonStyle(),
      onAction = FailedToLogInContactSupportAction
    )
  }
}
