/*
 * Reads the linearize-writes-and-highlighting setting for the given host each time it is called,
 * so the value is not fixed when the options are built.
 */
package fleet.rust.workspace

import fleet.api.HostId
import fleet.common.settings.queryHostSettings
import fleet.rust.common.RustPluginExperimentalSettings

internal object StableLinearizeWrites : (HostId) -> Boolean {
  override fun invoke(host: HostId): Boolean {
    return host.queryHostSettings(RustPluginExperimentalSettings.linearizeWritesAndHighlighting)
  }
}
