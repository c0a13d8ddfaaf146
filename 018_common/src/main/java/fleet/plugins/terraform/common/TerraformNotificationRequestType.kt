/*
 * Serializable kinds of notification request, stored in the entity's type attribute.
 */
package fleet.plugins.terraform.common

import kotlinx.serialization.Serializable

@Serializable
enum class TerraformNotificationRequestType {
  TerraformLsNotAvailable
}
