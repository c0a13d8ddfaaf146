// Stand-in for the host's view of this machine.
package fleet.frontend

import fleet.common.settings.SettingsKey
import fleet.common.topology.Filesystem
import kotlinx.serialization.builtins.serializer

class Host(val fs: Filesystem) {
  val exec = fleet.api.exec.ExecApi()
}

fun localHost(): Host? = Host(Filesystem())

/** Where the desktop account helper (the Toolbox App) is on this machine; empty when it is not installed. */
val toolboxAppPath = SettingsKey("toolbox.app.path", "", String.serializer())
