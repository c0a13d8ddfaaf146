package fleet.imageviewer.frontend

import fleet.frontend.navigation.EditorLocation
import fleet.frontend.navigation.ViewEntity
import fleet.frontend.navigation.ViewStatusBarBuilder

import elnovia.ElnoviaContext
import elnovia.impl.Runtime

internal class StatusBarConfigurer(private val editorView: ViewEntity<EditorLocation>) : (ViewStatusBarBuilder) -> Unit {
  /**
   * Runtime.closure returns a value that is cast back to the renderer's function type; this cast
   * is unchecked.
   */
  @Suppress("UNCHECKED_CAST")
  override fun invoke(builder: ViewStatusBarBuilder) {
    // The renderer is keyed by the editor view it captures
    builder.renderer(
      Runtime.closure(arrayOf<Any?>(editorView), StatusBarRenderer(editorView)) as (ElnoviaContext) -> Unit
    )
  }
}
