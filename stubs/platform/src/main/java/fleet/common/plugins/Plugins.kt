// Stand-in for the host's plug-in version.
package fleet.common.plugins

data class PluginVersion(val major: Int, val minor: Int, val patch: Int)

/** The version of the host's plug-ins; this host is version 1.0.0. */
fun currentShipPluginVersion(): PluginVersion = PluginVersion(1, 0, 0)
