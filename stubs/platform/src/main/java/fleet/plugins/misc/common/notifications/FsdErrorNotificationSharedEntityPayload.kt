// Stand-in for the host's payload of an FSD error notification.
package fleet.plugins.misc.common.notifications

import com.jetbrains.rhizomedb.EID
import fleet.common.notifications.SharedNotificationPayload
import fleet.kernel.DurableEntityType
import kotlinx.serialization.builtins.serializer

data class FsdErrorNotificationSharedEntityPayload(override val eid: EID) : SharedNotificationPayload {
  companion object : DurableEntityType<FsdErrorNotificationSharedEntityPayload>(
    FsdErrorNotificationSharedEntityPayload::class, ::FsdErrorNotificationSharedEntityPayload) {
    val idAttr = requiredValue("id", String.serializer())
    val errorCodeAttr = requiredValue("errorCode", String.serializer())
  }

  val id: String by idAttr
  val errorCode: String by errorCodeAttr
}
