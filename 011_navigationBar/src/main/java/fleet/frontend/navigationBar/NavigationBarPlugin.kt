/*
 * Registers the bar's action ids and adds a "navigation bar" item to each editor's status bar that
 * shows NavigationBar for that editor.
 */
package fleet.frontend.navigationBar

import androidx.compose.runtime.mutableStateOf
import elnovia.remember
import fleet.frontend.editor.editorStatusBarItem
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.PluginScope

/** Shows the navigation bar in the status bar of every editor. */
class NavigationBarPlugin : Plugin<Unit> {
  override val key: Plugin.Key<Unit> = Companion
  companion object : Plugin.Key<Unit>

  override fun ContributionScope.load(pluginScope: PluginScope) {
    registerNavbarActionIds()
    editorStatusBarItem("navigation bar") { editor, requestEditorFocus ->
      val data = remember { mutableStateOf(editorStatusBarData(editor)) }
      // The data is created inside remember, so it is computed on the first composition of the
      // item and reused on later recompositions.
      NavigationBar(data, requestEditorFocus)
    }
  }
}
