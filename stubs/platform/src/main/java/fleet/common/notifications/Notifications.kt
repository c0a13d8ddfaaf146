// Stand-in for the host's notifications: a shared notification entity points at its payload entity.
package fleet.common.notifications

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.RefFlags
import fleet.kernel.DurableEntityType
import fleet.kernel.SharedChangeScope

interface SharedNotificationPayload : Entity

data class SharedNotificationEntity(override val eid: EID) : Entity {
  companion object : DurableEntityType<SharedNotificationEntity>(SharedNotificationEntity::class, ::SharedNotificationEntity) {
    val PayloadAttr = requiredRef<SharedNotificationPayload>("payload", RefFlags.CASCADE_DELETE_BY)
  }

  val payload: SharedNotificationPayload by PayloadAttr
}

fun sharedNotification(shared: SharedChangeScope, payload: SharedNotificationPayload): SharedNotificationEntity =
  shared.new(SharedNotificationEntity) { it[SharedNotificationEntity.PayloadAttr] = payload }
