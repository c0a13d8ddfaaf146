// Stand-in for the host's workspace settings query.
package fleet.workspace.settings

import fleet.common.settings.Settings
import fleet.common.settings.SettingsKey

fun <T> queryWorkspaceHostSettings(key: SettingsKey<T>): T = Settings.get(key)
