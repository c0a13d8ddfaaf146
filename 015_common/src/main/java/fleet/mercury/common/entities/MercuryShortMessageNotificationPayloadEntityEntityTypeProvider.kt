package fleet.mercury.common.entities

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

/**
 * Nothing calls this directly; it exposes the payload type through EntityTypeProvider.
 */
@Suppress("unused")
object MercuryShortMessageNotificationPayloadEntityEntityTypeProvider : EntityTypeProvider {
  override fun getEntityTypes(): List<EntityType<*>> {
      return listOf(
        MercuryShortMessageNotificationPayloadEntity.Companion,
        SimulatorUpdateStatusEntity,
        XcodeLaunchRequestEntity,
      )
    }
}
