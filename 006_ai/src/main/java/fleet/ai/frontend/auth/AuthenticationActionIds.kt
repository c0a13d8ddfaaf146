/*
 * Gathers the action identifiers for AI license activation, purchase, support and limit-increase
 * requests into one fixed set.
 */
package fleet.ai.frontend.auth

import elnovia.model.ActionId

object AuthenticationActionIds {
  val getProLicense: ActionId = ActionId("ai/get-pro")
  val activateLicense: ActionId = ActionId("ai/activate")
  val contactSupport: ActionId = ActionId("ai/contact-support")
  val requestLimitsIncrease: ActionId = ActionId("ai/request-limits-increase")
}
