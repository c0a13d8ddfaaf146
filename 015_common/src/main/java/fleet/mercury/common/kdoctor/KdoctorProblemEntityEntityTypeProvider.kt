package fleet.mercury.common.kdoctor

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

/**
 * Nothing references this provider directly in code.
 */
@Suppress("unused")
object KdoctorProblemEntityEntityTypeProvider : EntityTypeProvider {
  override fun getEntityTypes(): List<EntityType<*>> = listOf(KdoctorProblemEntity, KdoctorLaunchEntity, RecentKdoctorLaunchEntity)
}
