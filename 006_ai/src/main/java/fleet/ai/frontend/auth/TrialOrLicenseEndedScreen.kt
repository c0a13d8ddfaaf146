/*
 * Renders the screen shown once a trial or license has ended. It shows a purchase button that
 * opens the shared purchase page, then an 8 dp spacer, then the license check link.
 */
package fleet.ai.frontend.auth

import androidx.compose.runtime.Composable

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fleet.compose.theme.ai.aiLargeButtonStyle
import fleet.compose.theme.components.Button
import fleet.frontend.actions.getWindowManager

import elnovia.ElnoviaContext
import elnovia.windowManagement.extensions.openUrl

/** Where an AI subscription is bought. */
internal const val AI_PURCHASE_URL = "https://www.jetbrains.com/shop/buy?item=P:N:AIP"

internal object TrialOrLicenseEndedScreen : @Composable (ElnoviaContext) -> Unit {
  @Composable override fun invoke(context: ElnoviaContext): Unit = with(context) {
    // The run block only limits the style value's scope to the button; it does not change what is
    // drawn.
    run {
      val primaryBButtonStyle = aiLargeButtonStyle()
      Button(
        text = "Get JetBrains AI Pro…",
        style = primaryBButtonStyle,
        onClick = { actionContext.getWindowManager().openUrl(AI_PURCHASE_URL) }
      )
    }
    Spacer(Modifier.height(8.dp))
    checkLicenseLink()
  }
}
