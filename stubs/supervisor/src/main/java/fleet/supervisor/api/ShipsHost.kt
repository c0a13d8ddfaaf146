// Stand-in for the host's supervisor: hosts that launch ships (workspaces) for a window.
package fleet.supervisor.api

import fleet.api.FileAddress
import fleet.common.user.UserEntity
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipHandle
import fleet.dock.api.ShipId
import fleet.kernel.plugins.ContributionScope
import kotlinx.coroutines.CoroutineScope
import java.nio.file.Path

/** What a launch runs in: the ship to launch, where caches go, and the user who asks. */
class LaunchShipScope(
  val shipDescriptor: ShipDescriptor,
  val cachesPath: Path,
  val currentUser: UserEntity,
  val userHome: FileAddress,
  scope: CoroutineScope,
) : CoroutineScope by scope

interface ShipsHost<P> {
  fun emptyWorkspaceParams(): P

  suspend fun LaunchShipScope.launchShip(windowId: Long?, shipId: ShipId, params: P, cc: suspend (CoroutineScope, ShipHandle) -> Unit)
}

fun ContributionScope.shipsHost(name: String, host: ShipsHost<*>) {
  register("ships host", name, host)
}
