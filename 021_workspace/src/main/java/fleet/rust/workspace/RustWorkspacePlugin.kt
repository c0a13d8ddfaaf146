/*
 * Loads the Rust workspace plugin by calling createCargoExtensions first and then starting one LSP
 * server with the plugin scope.
 */
package fleet.rust.workspace

import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.PluginScope
import fleet.rust.common.newLspSettingsKey
import fleet.workspace.settings.queryWorkspaceHostSettings

class RustWorkspacePlugin : Plugin<Unit> {
  override val key: Plugin.Key<Unit> = Companion
  companion object : Plugin.Key<Unit>

  override fun ContributionScope.load(pluginScope: PluginScope) {
    createCargoExtensions()

    /**
     * The workspace host setting under newLspSettingsKey picks the refactored or the stable
     * server, and exactly one starts per load.
     */
    if (queryWorkspaceHostSettings(newLspSettingsKey)) {
      refactoredLspServer(pluginScope)
    }
    else {
      stableLspServer(pluginScope)
    }
  }
}
