/*
 * Lays out a row with a Back button, an 8 dp gap and a card-verification button for the given
 * user. Back cancels the AI trial request through a saga on the plugin scope, and the verify
 * button receives the region resolved from the current region id.
 */
package fleet.ai.frontend.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.noriaCollectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fleet.authentication.JbaUser
import fleet.compose.theme.ai.aiLargeSecondaryButtonStyle
import fleet.compose.theme.components.Button
import fleet.dock.connectors.region.Regions
import fleet.frontend.LocalPluginScope
import fleet.ai.frontend.api.cloud.cancelAiTrialRequest
import fleet.kernel.saga

@androidx.compose.runtime.Composable
internal fun RowScope.CardVerificationRow(
  user: JbaUser
) {
  val pluginScope = LocalPluginScope.current
  Button(text = "Back", style = aiLargeSecondaryButtonStyle(), onClick = {
    pluginScope.saga(user) {
      cancelAiTrialRequest(user)
    }
  })
  Spacer(Modifier.width(8.dp))
  val regionIdState = currentRegionId().noriaCollectAsState()
  // Region lookup is redone only when the region id changes
  val region = remember(regionIdState.value) {
    // The collected region id must be a String here; any other value, null included, makes the
    // cast throw.
    Regions.fromExternalId(regionIdState.value as String)
  }
  VerifyCardButton(user, region)
}
