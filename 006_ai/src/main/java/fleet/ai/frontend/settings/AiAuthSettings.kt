/*
 * Declares a single local-only boolean setting key, `ai.enterprise.auth`, which starts as true and
 * is visible only inside this module.
 */
package fleet.ai.frontend.settings

import fleet.common.settings.SettingsKey
import fleet.common.settings.SettingsLocation
import fleet.util.enumSetOf
import kotlinx.serialization.builtins.serializer

object AiAuthSettings {
  internal val enterprise = SettingsKey(
    "ai.enterprise.auth",
    true,
    Boolean.serializer(),
    false,
    locations = enumSetOf(SettingsLocation.LOCAL),
  )
}
