/*
 * Launches workspaces on this machine. launchShipBlock builds the launcher's arguments, creates a
 * shared run-task request for the current user, suspends until a run node refers to that request,
 * and hands the rest to LaunchShipBody. The launcher path comes from a host setting read when the
 * plugin loads. RunTaskChange lets callers hide a run node's request inside a change.
 */
package fleet.localSupervisor.frontend

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entity
import fleet.api.WorkspaceId
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunTaskRequestEntity
import fleet.common.settings.SettingsKey
import fleet.common.settings.queryHostSettings
import fleet.common.settings.settingsKeys
import fleet.dock.api.ShipHandle
import fleet.dock.api.ShipId
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.PluginScope
import fleet.kernel.shared
import fleet.kernel.waitForNotNull
import fleet.supervisor.api.LaunchShipScope
import fleet.supervisor.api.shipsHost
import fleet.util.logging.KLoggers
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.builtins.serializer
import java.nio.file.Paths
import kotlin.io.path.absolutePathString

/** A workspace to launch locally: its id, and the project folder it opens, if any. */
data class LocalSupervisorWorkspaceParams(val workspaceId: WorkspaceId, val projectPath: String? = null)

internal object LocalSupervisor {
  val log = KLoggers.logger(LocalSupervisor::class)
  /**
   * The default is a relative path. It is made absolute when the plugin loads.
   */
  val launcherPath = SettingsKey("localSupervisor.launcherPath", "stubs/ship-launcher/launcher", String.serializer())
}

/** Changes the run task of a run node. */
internal class RunTaskChange(private val scope: ChangeScope, private val runNode: RunNodeEntity) {
  /**
   * Nothing happens when the run node has no request.
   */
  fun hide() = with(scope) { runNode.request?.let { it[RunTaskRequestEntity.IsHiddenAttr] = true } }
}

internal fun ChangeScope.changeRunTask(runNode: RunNodeEntity) = RunTaskChange(this, runNode)

/** Runs the launcher as a run task of the current user, then connects to the workspace it starts. */
internal suspend fun LaunchShipScope.launchShipBlock(
  params: LocalSupervisorWorkspaceParams,
  host: LocalShipsHost,
  shipId: ShipId,
  windowId: Long?,
  cc: suspend (CoroutineScope, ShipHandle) -> Unit,
) {
  // For workspace id w and project /p the arguments are launch, --workspace-id, w, --caches, the
  // absolute caches path, --project, /p. Without a project the last two are left out.
  val launcherArgs = listOf("launch", "--workspace-id", params.workspaceId.uid.id, "--caches", cachesPath.absolutePathString()) +
                     (params.projectPath?.let { listOf("--project", it) } ?: emptyList())
  val request = change { shared(RunTaskRequestEntityInit(currentUser, userHome, host, launcherArgs)) }
  // This suspends until some run node's request attribute points at the new request.
  val runNode = waitForNotNull { entity(RunNodeEntity.requestAttr, request) as RunNodeEntity? }
  with(LaunchShipBody(runNode, params, shipId, shipDescriptor, windowId, host, cachesPath, cc)) { run() }
}

/** Launches workspaces on this machine with the launcher program the setting names. */
class LocalSupervisorPlugin : Plugin<Unit> {
  override val key: Plugin.Key<Unit> = Companion
  companion object : Plugin.Key<Unit>

  override fun ContributionScope.load(pluginScope: PluginScope) {
    settingsKeys(LocalSupervisor.launcherPath)
    /**
     * The setting is read once here, so later changes to it do not reach this host.
     */
    shipsHost("local", LocalShipsHost(Paths.get(queryHostSettings(LocalSupervisor.launcherPath)).toAbsolutePath()))
  }
}
