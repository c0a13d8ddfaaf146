// Stand-in for the host's Rust plug-in settings.
package fleet.rust.common

import fleet.common.settings.SettingsKey
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

object RustPluginSettings {
  val rustServerPath = SettingsKey("rust.server.path", "rust-analyzer", String.serializer())
  val rustServerExtraEnv = SettingsKey("rust.server.extraEnv", emptyMap(), MapSerializer(String.serializer(), String.serializer()))
}

object RustPluginExperimentalSettings {
  val linearizeWritesAndHighlighting = SettingsKey("rust.experimental.linearizeWritesAndHighlighting", false, Boolean.serializer())
}

/** Picks the refactored LSP client over the stable one. */
val newLspSettingsKey = SettingsKey("rust.lsp.new", false, Boolean.serializer())
