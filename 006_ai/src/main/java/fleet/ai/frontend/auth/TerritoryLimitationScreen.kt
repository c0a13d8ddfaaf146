/*
 * Shows a single link on the territory-limitation screen; clicking it opens an external compliance
 * page through the window manager of the current action context.
 */
package fleet.ai.frontend.auth

import androidx.compose.runtime.Composable

import fleet.frontend.actions.getWindowManager

import elnovia.ElnoviaContext
import elnovia.windowManagement.extensions.openUrl

internal object TerritoryLimitationScreen : @Composable (ElnoviaContext) -> Unit {
  @Composable override fun invoke(context: ElnoviaContext): Unit = with(context) {
    aiLink(
      "Learn more",
      true,
      onClick = {
        val url = "https://www.jetbrains.com/company/commitment/compliance-highlights"
        actionContext.getWindowManager().openUrl(url)
      }
    )
  }
}
