// Stand-in for the host's frontend composition locals and layout keys.
package fleet.frontend

import androidx.compose.runtime.staticCompositionLocalOf
import fleet.kernel.plugins.PluginScope

val LocalPluginScope = staticCompositionLocalOf<PluginScope> { error("no plug-in scope") }

@get:JvmName("pluginScopeLocal")
val localPluginScope = LocalPluginScope

enum class PanelsStyle { Rectangular, Rounded }

object IslandsLayoutKeys {
  val panelsStyleKey = staticCompositionLocalOf { PanelsStyle.Rectangular }
}

/** The host's feature flags. */
object FeatureFlags {
  val terminalFixCommandAi: Boolean = true
}

/** Whether the IDE runs for its own developers; this host does not. */
fun isInternalMode(): Boolean = false

@kotlinx.serialization.Serializable
enum class FilesKeyboardNavigation { Select, Open }

object FleetFrontendSettingsKeys {
  val filesKeyboardNavigation = fleet.common.settings.SettingsKey("files.keyboardNavigation", FilesKeyboardNavigation.Select, FilesKeyboardNavigation.serializer())
}
