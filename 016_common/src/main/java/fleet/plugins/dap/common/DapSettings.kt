/*
 * Defines a single boolean settings key, keyed "enableDapSupport" and serialized with the standard
 * Boolean serializer.
 */
package fleet.plugins.dap.common

import fleet.common.settings.SettingsKey
import fleet.common.settings.SettingsLocation
import fleet.util.enumSetOf
import kotlinx.serialization.builtins.serializer

object DapSettings {
  /**
   * Its locations set limits this key to the local and host settings scopes.
   */
  val dapSupportEnabled: SettingsKey<Boolean> =
    SettingsKey<Boolean>(
      "enableDapSupport",
      true,
      Boolean.serializer(),
      false,
      locations = enumSetOf(SettingsLocation.LOCAL, SettingsLocation.HOST),
    )
}
