/*
 * Defines a durable database entity for a Terraform notification request, whose only data is its
 * serialized request type.
 */
package fleet.plugins.terraform.common

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import fleet.kernel.DurableEntityType

data class TerraformNotificationRequest(override val eid: EID) : Entity {
  companion object : DurableEntityType<TerraformNotificationRequest>(
    TerraformNotificationRequest::class, ::TerraformNotificationRequest
  ) {

    /**
     * Required, so every stored request carries a type.
     */
    val TypeAttr = requiredValue("type", TerraformNotificationRequestType.serializer())
  }

  val type: TerraformNotificationRequestType by TypeAttr
}
