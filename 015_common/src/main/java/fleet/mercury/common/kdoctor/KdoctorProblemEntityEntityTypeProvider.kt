package fleet.mercury.common.kdoctor

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

/**
 * Exposes the kdoctor problem, launch and recent-launch types through EntityTypeProvider.
 */
object KdoctorProblemEntityEntityTypeProvider : EntityTypeProvider {
  override fun getEntityTypes(): List<EntityType<*>> = listOf(KdoctorProblemEntity, KdoctorLaunchEntity, RecentKdoctorLaunchEntity)
}
