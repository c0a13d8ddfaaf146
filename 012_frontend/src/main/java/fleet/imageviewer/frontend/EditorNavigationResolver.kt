/*
 * Turns a requested SVG image view location into a navigation inside this image's editor view. It
 * returns null when the location names another file or carries no editor location.
 */
package fleet.imageviewer.frontend

import fleet.frontend.navigation.EditorLocation
import fleet.frontend.navigation.Navigation
import fleet.frontend.navigation.ViewEntity

internal class EditorNavigationResolver(
  private val svgImage: SvgImageFileEntity,
  private val editorView: ViewEntity<EditorLocation>,
) : (SvgImageViewLocation) -> Navigation? {
  /**
   * A different file address yields null even when an editor location is present.
   */
  override fun invoke(newLocation: SvgImageViewLocation): Navigation? = if (newLocation.fileAddress == svgImage.svgFileAddress) {
    newLocation.editorLocation?.let { editorLocation ->
      NavigateToEditorLocation(editorView, editorLocation)
    }
  }
  else {
    null
  }
}
