package fleet.ai.frontend.auth

import elnovia.ElnoviaContext

internal object EnterpriseProhibitedContent : ElnoviaContext.() -> Unit {
  override fun invoke(accessErrorScreen: ElnoviaContext) {
    // A single link whose click runs EnterpriseProhibitedAiLinkAction.
    accessErrorScreen.aiLink("How to enable", true, EnterpriseProhibitedAiLinkAction)
  }
}
