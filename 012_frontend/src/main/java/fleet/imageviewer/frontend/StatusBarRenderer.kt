/*
 * Draws the status bar of the SVG editor view by delegating to the shared view status bar
 * component. StatusBarConfigurer installs it through a runtime closure.
 */
package fleet.imageviewer.frontend

import fleet.frontend.navigation.EditorLocation
import fleet.frontend.navigation.ViewEntity
import fleet.frontend.ui.navigation.viewStatusBarView

import elnovia.ElnoviaContext

internal class StatusBarRenderer(private val editorView: ViewEntity<EditorLocation>) : (ElnoviaContext) -> Unit {
  override fun invoke(context: ElnoviaContext) {
    context.viewStatusBarView(editorView)
  }
}
