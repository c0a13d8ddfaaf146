/*
 * Registers a notification creator named FSD error: its constructor takes an ErrorNotification and
 * gives an object that is a function of the shared change scope.
 */
package fleet.plugins.misc.workspace.notifications

import fleet.kernel.SharedChangeScope
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.PluginScope

class WorkspaceNotificationsPlugin : Plugin<Unit> {
  override val key: Plugin.Key<Unit> = Companion
  companion object : Plugin.Key<Unit>

  override fun ContributionScope.load(pluginScope: PluginScope) {
    register<(ErrorNotification) -> (SharedChangeScope) -> Unit>("notification creator", "FSD error", ::FsdErrorNotificationCreator)
  }
}
