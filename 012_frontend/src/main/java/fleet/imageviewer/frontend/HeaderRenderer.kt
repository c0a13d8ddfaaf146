/*
 * Draws the header of the SVG editor view by handing the view, the header state and the preview
 * flag to the shared view header component. HeaderConfigurer installs it through a runtime closure
 * keyed by the same editor view.
 */
package fleet.imageviewer.frontend

import fleet.frontend.layout.ViewHeaderState
import fleet.frontend.navigation.EditorLocation
import fleet.frontend.navigation.ViewClosingPolicy
import fleet.frontend.navigation.ViewEntity
import fleet.frontend.ui.navigation.viewHeaderView

import elnovia.ElnoviaContext

internal class HeaderRenderer(private val editorView: ViewEntity<EditorLocation>) : (ElnoviaContext,
                                                                                    ViewHeaderState,
                                                                                    Boolean,
                                                                                    ViewClosingPolicy) -> Unit {
  override fun invoke(context: ElnoviaContext, state: ViewHeaderState, isPreview: Boolean, policy: ViewClosingPolicy) {
    context.viewHeaderView(editorView, state, isPreview)
  }
}
