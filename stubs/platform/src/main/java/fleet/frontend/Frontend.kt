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
