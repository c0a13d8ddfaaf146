/*
 * Loads the DAP plugin and checks that its setting is registered as enableDapSupport for local and
 * host locations, reads true from the host settings by default, and reads false once set.
 */
package fleet.plugins.dap.common

import fleet.common.settings.Settings
import fleet.common.settings.SettingsLocation
import fleet.common.settings.queryHostSettings
import fleet.kernel.plugins.loadPlugin
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class DapSettingsTest {
  @Test
  fun `the plug-in registers the DAP support setting, on by default for local and host`() {
    loadPlugin(DapCommonPlugin())
    val key = Settings.keys.getValue("enableDapSupport")
    assertEquals(DapSettings.dapSupportEnabled, key)
    assertEquals(setOf(SettingsLocation.LOCAL, SettingsLocation.HOST), key.locations)
    // Before any set, this reads the default.
    assertTrue(queryHostSettings(DapSettings.dapSupportEnabled))
    Settings.set(DapSettings.dapSupportEnabled, false)
    assertFalse(queryHostSettings(DapSettings.dapSupportEnabled))
  }
}
