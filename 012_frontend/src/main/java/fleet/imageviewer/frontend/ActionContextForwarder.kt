/*
 * Hands each focus data context to the SVG image editor view's action context builder, and does
 * nothing when that builder is null.
 */
package fleet.imageviewer.frontend

import fleet.compose.foundation.FocusDataContext

internal class ActionContextForwarder(private val svgImage: SvgImageFileEntity) : (FocusDataContext) -> Unit {
  override fun invoke(actionContext: FocusDataContext) {
    svgImage.editorView.actionContextBuilder?.invoke(actionContext)
  }
}
