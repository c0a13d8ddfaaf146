// Stand-in for the host's frontend settings query.
package fleet.frontend.settings

import fleet.common.settings.Settings
import fleet.common.settings.SettingsKey

fun <T> queryFrontendSettings(key: SettingsKey<T>): T = Settings.get(key)

@JvmName("queryFrontendSettingsOf")
fun <T> SettingsKey<T>.queryFrontendSettings(): T = Settings.get(this)
