package fleet.mercury.common.entities

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

/**
 * Nothing calls this directly; it exposes the payload type through EntityTypeProvider.
 */
@Suppress("unused")
object MercuryShortMessageNotificationPayloadEntityEntityTypeProvider : EntityTypeProvider {
  override val entityTypes: List<EntityType<*>>
    get() {
      return listOf(
        MercuryShortMessageNotificationPayloadEntity.Companion
      )
    }
}
