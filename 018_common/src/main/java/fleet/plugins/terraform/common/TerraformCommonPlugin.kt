/*
 * When the plugin loads, registers every key held as a value of terraformLsSettings, spread into
 * one call, and the entity types that NotificationRequestsEntityTypeProvider lists.
 */
package fleet.plugins.terraform.common

import com.jetbrains.rhizomedb.impl.entityTypes
import fleet.common.settings.settingsKeys
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.PluginScope

class TerraformCommonPlugin : Plugin<Unit> {
  override val key: Plugin.Key<Unit> = Companion
  companion object : Plugin.Key<Unit>

  override fun ContributionScope.load(pluginScope: PluginScope) {
    settingsKeys(*terraformLsSettings.values.toTypedArray())
    entityTypes(NotificationRequestsEntityTypeProvider)
  }
}
