package fleet.mercury.common.entities

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

/**
 * Exposes the payload type, with the simulator status and Xcode request types, through EntityTypeProvider.
 */
object MercuryShortMessageNotificationPayloadEntityEntityTypeProvider : EntityTypeProvider {
  override fun getEntityTypes(): List<EntityType<*>> {
      return listOf(
        MercuryShortMessageNotificationPayloadEntity,
        SimulatorUpdateStatusEntity,
        XcodeLaunchRequestEntity,
      )
    }
}
