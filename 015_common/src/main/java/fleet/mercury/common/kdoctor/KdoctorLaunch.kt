package fleet.mercury.common.kdoctor

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.run.api.RunNodeEntity
import fleet.kernel.DurableEntityType
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/** A kdoctor run over a project: which checks it makes, its environment, and the run node that shows it. */
data class KdoctorLaunchEntity(override val eid: EID) : Entity {
  companion object : DurableEntityType<KdoctorLaunchEntity>(KdoctorLaunchEntity::class, ::KdoctorLaunchEntity) {
    val xcodeAttr = requiredValue("xcode", Boolean.serializer())
    val androidAttr = requiredValue("android", Boolean.serializer())
    val gradleAttr = requiredValue("gradle", Boolean.serializer())
    val gradleProjectAttr = requiredValue("gradleProject", Boolean.serializer())
    val rootAttr = requiredRef<SharedProjectRootEntity>("root")
    val environmentAttr = requiredValue("environment", MapSerializer(String.serializer(), String.serializer()))
    val runNodeAttr = requiredRef<RunNodeEntity>("runNode")
    val attachedOutputAttr = requiredValue("attachedOutput", Boolean.serializer())
  }

  val xcode: Boolean by xcodeAttr
  val android: Boolean by androidAttr
  val gradle: Boolean by gradleAttr
  val gradleProject: Boolean by gradleProjectAttr
  val root: SharedProjectRootEntity by rootAttr
  val environment: Map<String, String> by environmentAttr
  val runNode: RunNodeEntity by runNodeAttr
  val attachedOutput: Boolean by attachedOutputAttr
}
