package fleet.mercury.common.kdoctor

import fleet.common.fs.SharedProjectRootEntity
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunNodeStatus
import fleet.kernel.SharedChangeScope

/**
 * Terminal statuses are left as they are, so a finished or failed run is never relabelled as
 * stopped.
 */
fun SharedChangeScope.stopKdoctorLaunch(request: KdoctorLaunchEntity) {
  if (!request.runNode.status.terminal) {
    request.runNode[RunNodeEntity.statusAttr] = RunNodeStatus.STOPPED
  }
}

// Stops the given launch and starts a new one with the same settings.
fun SharedChangeScope.KdoctorLaunchEntity(request: KdoctorLaunchEntity): KdoctorLaunchEntity {
  stopKdoctorLaunch(request)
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
    // Each launch gets its own fresh run node rather than reusing the previous launch's node.
    it[KdoctorLaunchEntity.runNodeAttr] = RunNodeEntity("Project Preflight")
    it[KdoctorLaunchEntity.attachedOutputAttr] = false
  }
  // Remember the new launch as the most recent one
  RecentKdoctorLaunchEntity.singleOrNull()?.let { recent ->
    recent[RecentKdoctorLaunchEntity.launchAttr] = launch
  } ?: new(RecentKdoctorLaunchEntity) {
    // singleOrNull yields null when no record exists, or when more than one does, and a new record
    // is then created.
    it[RecentKdoctorLaunchEntity.launchAttr] = launch
  }
  return launch
}
