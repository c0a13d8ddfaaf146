/*
 * Defines a durable shared notification payload that stores a caption, a message, a
 * MercuryNotificationType and the project root it belongs to. The companion declares four required
 * attributes, and the properties below read their values through delegation.
 */
package fleet.mercury.common.entities

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.RefFlags
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.notifications.SharedNotificationPayload
import fleet.kernel.DurableEntityType
import kotlinx.serialization.builtins.serializer

data class MercuryShortMessageNotificationPayloadEntity(override val eid: EID) : SharedNotificationPayload {

  companion object : DurableEntityType<MercuryShortMessageNotificationPayloadEntity>(
    MercuryShortMessageNotificationPayloadEntity::class, ::MercuryShortMessageNotificationPayloadEntity) {

    val CaptionAttr = requiredValue("caption", String.serializer())

    val MessageAttr = requiredValue("message", String.serializer())

    val TypeAttr = requiredValue("type", MercuryNotificationType.serializer())

    /**
     * The root is held as a reference to a SharedProjectRootEntity rather than as a copied value,
     * and the reference carries the CASCADE_DELETE_BY flag.
     */
    val RootAttr = requiredRef<SharedProjectRootEntity>("root", RefFlags.CASCADE_DELETE_BY)
  }

  val caption: String by CaptionAttr

  val message: String by MessageAttr

  val type: MercuryNotificationType by TypeAttr

  val root: SharedProjectRootEntity by RootAttr
}
