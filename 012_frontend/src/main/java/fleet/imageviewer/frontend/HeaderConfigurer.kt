/*
 * Fills a view header builder for the SVG image's editor view. The display name and icon come from
 * the editor view, and drawing is delegated to a HeaderRenderer wrapped in a runtime closure.
 */
package fleet.imageviewer.frontend

import fleet.frontend.icons.IconKeys
import fleet.frontend.navigation.EditorLocation
import fleet.frontend.navigation.ViewEntity
import fleet.frontend.navigation.ViewHeaderBuilder
import fleet.frontend.navigation.displayName
import fleet.frontend.navigation.icon

import elnovia.impl.Runtime

internal class HeaderConfigurer(private val editorView: ViewEntity<EditorLocation>) : (ViewHeaderBuilder) -> Unit {
  override fun invoke(builder: ViewHeaderBuilder) {
    builder.displayName = editorView.displayName()
    // When the editor view reports no icon, the generic image file type icon is used instead.
    builder.icon = editorView.icon() ?: IconKeys.FileTypes.image
    // The renderer is keyed by the editor view it captures
    builder.renderer(
      Runtime.closure(editorView, f = HeaderRenderer(editorView))
    )
  }
}
