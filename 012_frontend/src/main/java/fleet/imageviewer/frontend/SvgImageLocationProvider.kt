/*
 * Builds the current SVG image view location from the image's file address and the editor view's
 * current state. Unlike the persistent provider, its return type is non-null, so a location is
 * always produced.
 */
package fleet.imageviewer.frontend

import fleet.frontend.navigation.EditorLocation
import fleet.frontend.navigation.ViewEntity

internal class SvgImageLocationProvider(
  private val svgImage: SvgImageFileEntity,
  private val editorView: ViewEntity<EditorLocation>
) : () -> SvgImageViewLocation {

  override fun invoke(): SvgImageViewLocation {
    return SvgImageViewLocation(fileAddress = svgImage.svgFileAddress,
                                editorLocation = editorView.stateGetter())
  }
}
