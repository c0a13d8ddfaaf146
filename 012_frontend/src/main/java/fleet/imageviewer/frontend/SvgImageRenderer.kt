/*
 * Renders the SVG image tab. It looks up the single editor layout of the image's editor view and
 * emits the tab view with that layout, the render options and both split mode states.
 */
package fleet.imageviewer.frontend

import fleet.frontend.editor.EditorLayoutEntity
import fleet.frontend.editor.editorLayouts
import fleet.frontend.navigation.RenderOptions
import fleet.frontend.ui.components.PreviewSplitModeStateEntity

import elnovia.ElnoviaContext

internal class SvgImageRenderer(private val svgImage: SvgImageFileEntity,
                                private val splitModeState: PreviewSplitModeStateEntity,
                                private val splitModePreviewState: PreviewSplitModeStateEntity) : (ElnoviaContext, RenderOptions) -> Unit {
  override fun invoke(context: ElnoviaContext, options: RenderOptions) {
    // At most one editor layout is expected; more than one is an error
    var single: EditorLayoutEntity? = null
    // found records that a layout was already seen. With layouts A and B, the loop stores A and
    // then throws when it reaches B, and the message names both.
    var found = false
    for (layout in svgImage.editorView.editorLayouts()) {
      if (found) {
        throw IllegalArgumentException("Collection contains more than one matching element: $single, $layout")
      }
      single = layout
      found = true
    }
    // With no layout, nothing is emitted and the tab stays empty.
    single?.let { editorLayout ->
      context.emit { svgImageTabView(svgImage, editorLayout, options, splitModeState, splitModePreviewState) }
    }
  }
}
