/*
 * Fills a view closing policy builder from the editor view's closing policy. One policy instance
 * is obtained on each invoke and is then shared by the auto-close check and the close handler.
 */
package fleet.imageviewer.frontend

import fleet.frontend.navigation.EditorLocation
import fleet.frontend.navigation.ViewClosingPolicy
import fleet.frontend.navigation.ViewClosingPolicyBuilder
import fleet.frontend.navigation.ViewEntity

internal class ClosingPolicyConfigurer(private val editorView: ViewEntity<EditorLocation>) : (ViewClosingPolicyBuilder) -> Unit {
  override fun invoke(builder: ViewClosingPolicyBuilder) {
    // The provider is called once here, so both callbacks below hold the same policy object.
    val closingPolicy: ViewClosingPolicy = editorView.closingPolicyDescriptor.provider()
    builder.canBeAutomaticallyClosed(CanBeAutomaticallyClosedProvider(closingPolicy))
    builder.onClose(ViewCloseHandler(closingPolicy))
  }
}
