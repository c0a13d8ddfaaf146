/*
 * Shows one link labeled "How to enable" on the access error screen; activating it runs
 * EnterpriseProhibitedAiLinkAction.
 */
package fleet.ai.frontend.auth

import androidx.compose.runtime.Composable

import elnovia.ElnoviaContext

internal object EnterpriseProhibitedContent : @Composable (ElnoviaContext) -> Unit {
  @Composable override fun invoke(accessErrorScreen: ElnoviaContext) {
    accessErrorScreen.aiLink("How to enable", true, EnterpriseProhibitedAiLinkAction)
  }
}
