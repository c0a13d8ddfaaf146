/*
 * Registers entity types and settings for kdoctor runs, short-message notifications and compose
 * previews. It starts a worker that runs kdoctor for each kdoctor launch entity that still exists
 * and whose run node is NEW. runKdoctor builds the command, starts it in the launch's run node,
 * marks the output as attached and waits for a terminal status. It records a problem entity only
 * when the run failed and printed a line starting with [x].
 */
package fleet.mercury.common

import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.impl.entityTypes
import fleet.api.localPath
import fleet.common.run.api.RunNodeStatus
import fleet.common.run.api.RunService
import fleet.common.settings.SettingsKey
import fleet.common.settings.queryHostSettings
import fleet.common.settings.settingsKeys
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.worker
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.kernel.shared
import fleet.kernel.waitForNotNull
import fleet.mercury.common.compose.preview.ComposePreviewRenderSessionEntityTypeProvider
import fleet.mercury.common.compose.preview.androidPreviewDebugPanel
import fleet.mercury.common.compose.preview.androidPreviewEngineV2
import fleet.mercury.common.compose.preview.disablePreviews
import fleet.mercury.common.compose.preview.dontCancelPreviewWhenNewChangesArrive
import fleet.mercury.common.compose.preview.enableAndroidPreviews
import fleet.mercury.common.compose.preview.enableAndroidPreviewsInCommon
import fleet.mercury.common.compose.preview.instantReloadTime
import fleet.mercury.common.compose.preview.reloadCooldownTime
import fleet.mercury.common.entities.MercuryShortMessageNotificationPayloadEntityEntityTypeProvider
import fleet.mercury.common.kdoctor.KdoctorLaunchEntity
import fleet.mercury.common.kdoctor.KdoctorProblemEntity
import fleet.mercury.common.kdoctor.KdoctorProblemEntityEntityTypeProvider
import kotlinx.serialization.builtins.serializer
import java.nio.file.Paths

internal val kdoctorPath = SettingsKey("mercury.kdoctorPath", "stubs/kdoctor/kdoctor", String.serializer())

/** Runs kdoctor for a launch in the launch's run node; a launch whose checks fail gets a problem entity. */
internal suspend fun runKdoctor(launch: KdoctorLaunchEntity) {
  // The flags keep this order. With xcode and gradle set and the others unset, the flags are
  // --xcode and --gradle.
  val flags = listOf("--xcode" to launch.xcode, "--android" to launch.android, "--gradle" to launch.gradle, "--gradle-project" to launch.gradleProject)
    .filter { it.second }.map { it.first }
  val project = launch.root.address.localPath()
  // For example the command is the absolute kdoctor path, --project, /proj, then the flags. The
  // project folder is also the working directory.
  val command = listOf(Paths.get(queryHostSettings(kdoctorPath)).toAbsolutePath().toString(), "--project", project.toString()) + flags
  RunService.start(launch.runNode, command, project.toFile(), launch.environment)
  // The output is marked as attached only after the run has started.
  change { shared { launch[KdoctorLaunchEntity.attachedOutputAttr] = true } }
  // Non-terminal statuses map to null, so waiting continues until the run ends.
  val status = waitForNotNull { launch.runNode.status.takeIf { it.terminal } }
  // Both conditions are needed: a failure without [x] lines, or a finished run with them, records
  // no problem.
  if (status == RunNodeStatus.FAILED && launch.runNode.output.any { it.startsWith("[x]") }) {
    change { shared { new(KdoctorProblemEntity) { it[KdoctorProblemEntity.requestAttr] = launch } } }
  }
}

/** Kdoctor runs, short-message notifications and compose-preview settings. */
class MercuryCommonPlugin : Plugin<Unit> {
  override val key: Plugin.Key<Unit> = Companion
  companion object : Plugin.Key<Unit>

  override fun ContributionScope.load(pluginScope: PluginScope) {
    entityTypes(KdoctorProblemEntityEntityTypeProvider)
    entityTypes(MercuryShortMessageNotificationPayloadEntityEntityTypeProvider)
    entityTypes(ComposePreviewRenderSessionEntityTypeProvider)
    settingsKeys(disablePreviews, enableAndroidPreviews, enableAndroidPreviewsInCommon, androidPreviewDebugPanel, androidPreviewEngineV2,
                 dontCancelPreviewWhenNewChangesArrive, instantReloadTime, reloadCooldownTime, kdoctorPath)
    worker("kdoctor runs") {
      // The entity must still exist and its run node must still be NEW, so a launch whose run has
      // already started is not run again here.
      each(KdoctorLaunchEntity).launchOnEach { launch ->
        if (Db.exists(launch.eid) && launch.runNode.status == RunNodeStatus.NEW) runKdoctor(launch)
      }
    }
  }
}
