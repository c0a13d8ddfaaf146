/*
 * A plugin whose load contributes just the DAP support setting key; the companion object doubles
 * as the plugin's key.
 */
package fleet.plugins.dap.common

import fleet.common.settings.settingsKeys
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.PluginScope

class DapCommonPlugin : Plugin<Unit> {
  override val key: Plugin.Key<Unit> = Companion
  companion object : Plugin.Key<Unit>

  override fun ContributionScope.load(pluginScope: PluginScope) {
    settingsKeys(DapSettings.dapSupportEnabled)
  }
}
