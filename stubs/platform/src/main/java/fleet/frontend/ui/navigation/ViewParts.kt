// Stand-in for the host's view header and status bar, drawn from the view's builders.
package fleet.frontend.ui.navigation

import androidx.compose.foundation.text.BasicText
import elnovia.ElnoviaContext
import fleet.frontend.layout.ViewHeaderState
import fleet.frontend.navigation.ViewEntity

fun ElnoviaContext.viewHeaderView(view: ViewEntity<*>, state: ViewHeaderState, isPreview: Boolean) =
  emit { BasicText(view.view.header.displayName + if (isPreview) " (preview)" else "") }

fun ElnoviaContext.viewStatusBarView(view: ViewEntity<*>) {
  view.view.statusBar.renderer?.invoke(this)
}
