/*
 * Tells the user that their trial request was rejected, shows the reason and offers two buttons.
 * Back cancels the trial request in a saga started from the plugin scope. Contact Support opens a
 * support request form URL through the window manager.
 */
package fleet.ai.frontend.auth

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fleet.ai.frontend.api.cloud.cancelAiTrialRequest
import fleet.authentication.JbaUser
import fleet.common.license.TrialRejectionReason
import fleet.compose.theme.ai.aiLargeButtonStyle
import fleet.compose.theme.ai.aiLargeSecondaryButtonStyle
import fleet.compose.theme.components.Button
import fleet.compose.theme.components.UiText
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.text.NoriaParagraphStyle
import fleet.frontend.actions.windowManager
import fleet.frontend.LocalPluginScope
import fleet.kernel.saga

import elnovia.windowManagement.extensions.openUrl

@Composable
private fun GenericTrialRejectionContent(reason: TrialRejectionReason, user: JbaUser) {
  UiText(
    text = "Trial Request Rejected",
    style = TextStyleKeys.header2SemiBold
  )

  // The reason is inserted by string interpolation, so the toString of TrialRejectionReason
  // decides the wording shown.
  UiText(
    text = "Trial request was rejected.\nReason: $reason",
    style = TextStyleKeys.defaultMultiline,
    paragraphStyle = NoriaParagraphStyle.multiline,
  )

  Spacer(Modifier.height(20.dp))

  Row {
    // The plugin scope is read here during composition, because the onClick lambda is not
    // composable and cannot read a CompositionLocal itself.
    val pluginScope = LocalPluginScope.current

    Button(
      // the saga is bound to the user entity
      onClick = { pluginScope.saga(user) { cancelAiTrialRequest(user) } },
      text = "Back",
      style = aiLargeSecondaryButtonStyle()
    )

    // The 8dp gap keeps the two buttons apart within the row.
    Spacer(Modifier.width(8.dp))

    Button(
      onClick = {
        actionContext.windowManager.openUrl("https://support.example/hc/en-us/requests/new?ticket_form_id=6968654445330")
      },
      text = "Contact Support…",
      style = aiLargeButtonStyle(),
    )
  }
}
