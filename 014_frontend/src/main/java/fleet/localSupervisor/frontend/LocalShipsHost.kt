/*
 * Acts as the ShipsHost for ships launched on this machine. It builds workspace params with random
 * workspace ids and delegates each launch to launchShipBlock with this host, which supplies the
 * launcher path.
 */
package fleet.localSupervisor.frontend

import fleet.api.WorkspaceId
import fleet.common.topology.Filesystem
import fleet.dock.api.ShipHandle
import fleet.dock.api.ShipId
import fleet.frontend.localHost
import fleet.supervisor.api.LaunchShipScope
import fleet.supervisor.api.ShipsHost
import fleet.util.UID
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

internal class LocalShipsHost(val launcherPath: Path) : ShipsHost<LocalSupervisorWorkspaceParams> {

  /**
   * Returns null when there is no local host.
   */
  fun filesystem(): Filesystem? = localHost()?.fs

  override fun emptyWorkspaceParams(): LocalSupervisorWorkspaceParams =
    LocalSupervisorWorkspaceParams(WorkspaceId(UID.random()))

  /**
   * Each call creates a new random workspace id, so two calls with the same path yield different
   * workspaces.
   */
  suspend fun shipParams(path: String): LocalSupervisorWorkspaceParams =
    LocalSupervisorWorkspaceParams(workspaceId = WorkspaceId.fromString(UID.random().id), projectPath = path)

  override suspend fun LaunchShipScope.launchShip(
    windowId: Long?,
    shipId: ShipId,
    params: LocalSupervisorWorkspaceParams,
    cc: suspend (CoroutineScope, ShipHandle) -> Unit,
  ) = coroutineScope {
    // coroutineScope makes launchShip return only after every coroutine started by the launch
    // block has completed.
    launchShipBlock(params, this@LocalShipsHost, shipId, windowId, cc)
  }
}
