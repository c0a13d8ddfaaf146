/*
 * Declares a durable entity whose only data is a status UID. The UNIQUE index means no two of
 * these entities can hold the same UID.
 */
package fleet.mercury.common.entities

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Indexing
import fleet.kernel.DurableEntityType
import fleet.util.UID

data class SimulatorUpdateStatusEntity(override val eid: EID) : Entity {

  companion object : DurableEntityType<SimulatorUpdateStatusEntity>(
    SimulatorUpdateStatusEntity::class, ::SimulatorUpdateStatusEntity) {

    val StatusUidAttr = requiredValue("statusUid", UID.serializer(), Indexing.UNIQUE)
  }

  val statusUid: UID by StatusUidAttr
}
