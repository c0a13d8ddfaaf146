/*
 * Produces the SVG image location to persist by pairing the editor view's persistent state with
 * the image's file address. It returns null when the editor has no persistent state.
 */
package fleet.imageviewer.frontend

import fleet.frontend.navigation.EditorLocation
import fleet.frontend.navigation.ViewEntity

internal class PersistentSvgImageLocationProvider(
  private val editorView: ViewEntity<EditorLocation>,
  private val svgImage: SvgImageFileEntity
) : () -> SvgImageViewLocation? {
  override fun invoke(): SvgImageViewLocation? =
    editorView.persistentStateGetter()?.let { editorLocation ->
      SvgImageViewLocation(fileAddress = svgImage.svgFileAddress, editorLocation = editorLocation)
    }
}
