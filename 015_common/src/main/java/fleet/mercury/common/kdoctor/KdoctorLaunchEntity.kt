/*
 * Defines the durable kdoctor launch entity and the change-scope functions that create, restart
 * and stop launches. Creating a launch stores the four check flags, the project root and the
 * environment, attaches a new run node, and marks the output as not attached. It then records the
 * launch in the recent-launch entity. Restarting first stops the old launch's run node and then
 * builds a new launch from the old launch's settings, all within one change scope.
 */
package fleet.mercury.common.kdoctor

import fleet.common.fs.SharedProjectRootEntity
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunNodeStatus
import fleet.kernel.SharedChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import fleet.kernel.DurableEntityType
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/**
 * Stopping changes only the run node's status; the launch entity itself and any recent-launch
 * record pointing at it are left in place.
 */
fun SharedChangeScope.stopKdoctorLaunch(request: KdoctorLaunchEntity) {
  // A run node whose status is already terminal keeps that status instead of being overwritten
  // with STOPPED.
  if (!request.runNode.status.terminal) {
    request.runNode[RunNodeEntity.statusAttr] = RunNodeStatus.STOPPED
  }
}

// Stops the given launch and starts a new one with the same settings.
fun SharedChangeScope.KdoctorLaunchEntity(request: KdoctorLaunchEntity): KdoctorLaunchEntity {
  stopKdoctorLaunch(request)
  // Only the six settings are copied; the new launch gets its own run node, and attachedOutput
  // starts at false again.
  return KdoctorLaunchEntity(request.xcode, request.android, request.gradle, request.gradleProject, request.root, request.environment)
}

fun SharedChangeScope.KdoctorLaunchEntity(
  xcode: Boolean,
  android: Boolean,
  gradle: Boolean,
  gradleProject: Boolean,
  root: SharedProjectRootEntity,
  environment: Map<String, String>,
): KdoctorLaunchEntity {
  val launch = new(KdoctorLaunchEntity) {
    it[KdoctorLaunchEntity.xcodeAttr] = xcode
    it[KdoctorLaunchEntity.androidAttr] = android
    it[KdoctorLaunchEntity.gradleAttr] = gradle
    it[KdoctorLaunchEntity.gradleProjectAttr] = gradleProject
    it[KdoctorLaunchEntity.rootAttr] = root
    it[KdoctorLaunchEntity.environmentAttr] = environment
    // Each launch gets a new run node rather than reusing the one from an earlier launch.
    it[KdoctorLaunchEntity.runNodeAttr] = RunNodeEntity("Project Preflight")
    it[KdoctorLaunchEntity.attachedOutputAttr] = false
  }
  // Remember the new launch as the most recent one
  RecentKdoctorLaunchEntity.singleOrNull()?.let { recent ->
    recent[RecentKdoctorLaunchEntity.launchAttr] = launch
  } ?: new(RecentKdoctorLaunchEntity) {
    // Reached only when singleOrNull finds no recent-launch entity; otherwise the found one is
    // repointed to the new launch.
    it[RecentKdoctorLaunchEntity.launchAttr] = launch
  }
  return launch
}

/** A kdoctor run over a project: which checks it makes, its environment, and the run node that shows it. */
data class KdoctorLaunchEntity(override val eid: EID) : Entity {
  companion object : DurableEntityType<KdoctorLaunchEntity>(KdoctorLaunchEntity::class, ::KdoctorLaunchEntity) {
    /**
     * Every attribute is required, so creation must set all eight, as the factory above does.
     */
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
