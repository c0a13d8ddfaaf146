/*
 * Points at the most recently created kdoctor launch; the launch factory repoints an instance it
 * finds instead of adding another.
 */
package fleet.mercury.common.kdoctor

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.RefFlags
import fleet.kernel.DurableEntityType

internal data class RecentKdoctorLaunchEntity(override val eid: EID) : Entity {
  val launch by launchAttr

  companion object : DurableEntityType<RecentKdoctorLaunchEntity>(RecentKdoctorLaunchEntity::class,
                        ::RecentKdoctorLaunchEntity) {
    val launchAttr = requiredRef<KdoctorLaunchEntity>("launch", RefFlags.CASCADE_DELETE_BY)
  }
}
