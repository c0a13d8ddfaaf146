/*
 * Exposes the notification request entity type so the database can register and store that entity.
 */
package fleet.plugins.terraform.common

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

object NotificationRequestsEntityTypeProvider : EntityTypeProvider {
  override fun getEntityTypes(): List<EntityType<*>> {
    return listOf(TerraformNotificationRequest)
  }
}
