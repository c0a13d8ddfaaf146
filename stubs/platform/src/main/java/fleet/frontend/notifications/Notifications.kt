// Stand-in for the host's notifications shown to the user: an entity per notification, its text kept.
package fleet.frontend.notifications

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType

data class NotificationEntity(override val eid: EID) : Entity {
  companion object : EntityType<NotificationEntity>(NotificationEntity::class, ::NotificationEntity) {
    val textAttr = requiredTransient<String>("text")
    val isErrorAttr = requiredTransient<Boolean>("isError")
  }

  val text: String by textAttr
  val isError: Boolean by isErrorAttr
}

fun ChangeScope.createErrorNotification(text: String): NotificationEntity =
  new(NotificationEntity) {
    it[NotificationEntity.textAttr] = text
    it[NotificationEntity.isErrorAttr] = true
  }

/** The error notification with this text, shown again when there is one, else a new one; [category] and [title] group and head it. */
fun ChangeScope.createOrReshowErrorNotification(text: String, category: String? = null, title: String? = null): NotificationEntity =
  NotificationEntity.all().lastOrNull { it.isError && it.text == text } ?: createErrorNotification(text)
