// Stand-in for the host's desktop tool dock: what opens links outside the IDE.
package fleet.frontend.ui

import kotlinx.coroutines.CoroutineScope

class DesktopToolDockState(val scope: CoroutineScope) {
  val toolDock = ToolDock

  object ToolDock {
    fun openUrl(url: String) = elnovia.windowManagement.extensions.windowManager().openUrl(url)
  }
}
