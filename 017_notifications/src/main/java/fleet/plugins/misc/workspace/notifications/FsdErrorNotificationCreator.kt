/*
 * Turns an ErrorNotification into a callable run inside a SharedChangeScope, which creates a
 * payload entity holding its id and error code and hands it to sharedNotification.
 */
package fleet.plugins.misc.workspace.notifications

import com.jetbrains.rhizomedb.entity
import fleet.common.notifications.sharedNotification
import fleet.kernel.SharedChangeScope
import fleet.plugins.misc.common.notifications.FsdErrorNotificationSharedEntityPayload

// Publishes a shared notification for the error unless a payload with the same id already exists.
internal class FsdErrorNotificationCreator(private val notification: ErrorNotification) : (SharedChangeScope) -> Unit {
  override fun invoke(shared: SharedChangeScope) {
    if (entity(FsdErrorNotificationSharedEntityPayload.idAttr, notification.id) == null) {
      sharedNotification(shared, shared.new(FsdErrorNotificationSharedEntityPayload) {
        // Storing the id lets the existence check above find this payload later, so running again
        // for the same notification changes nothing.
        it[FsdErrorNotificationSharedEntityPayload.idAttr] = notification.id
        it[FsdErrorNotificationSharedEntityPayload.errorCodeAttr] = notification.errorCode
      })
    }
  }
}
