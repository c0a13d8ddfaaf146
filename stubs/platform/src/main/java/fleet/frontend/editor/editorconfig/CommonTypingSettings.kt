// Stand-in for the host's typing settings, read as editorconfig-style strings; unset is null.
package fleet.frontend.editor.editorconfig

import fleet.common.settings.SettingsKey
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer

object CommonTypingSettingsKeys {
  val autoCloseBrace = SettingsKey<String?>("typing.autoCloseBrace", null, String.serializer().nullable)
  val autoCloseQuotes = SettingsKey<String?>("typing.autoCloseQuotes", null, String.serializer().nullable)
  val embrace = SettingsKey<String?>("typing.embrace", null, String.serializer().nullable)
}

object CommonTypingSettingsValues {
  const val yes = "true"
  const val no = "false"
}
