/*
 * Records a problem tied to one kdoctor launch through its required request reference, flagged
 * UNIQUE and CASCADE_DELETE_BY toward that launch.
 */
package fleet.mercury.common.kdoctor

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.RefFlags
import fleet.kernel.DurableEntityType

data class KdoctorProblemEntity(override val eid: EID) : Entity {
  val request by requestAttr

  companion object : DurableEntityType<KdoctorProblemEntity>(KdoctorProblemEntity::class,
                        ::KdoctorProblemEntity) {
    val requestAttr = requiredRef<KdoctorLaunchEntity>("request", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY)
  }
}
