// Stand-in for the host's editor settings.
package fleet.frontend.editor

import fleet.common.settings.SettingsKey
import kotlinx.serialization.builtins.serializer

object EditorSettingsKeys {
  val honorCamelHumps = SettingsKey("editor.honorCamelHumps", false, Boolean.serializer())
}
