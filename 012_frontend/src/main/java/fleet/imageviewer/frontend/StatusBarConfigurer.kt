package fleet.imageviewer.frontend

import fleet.frontend.navigation.EditorLocation
import fleet.frontend.navigation.ViewEntity
import fleet.frontend.navigation.ViewStatusBarBuilder

import elnovia.impl.Runtime

internal class StatusBarConfigurer(private val editorView: ViewEntity<EditorLocation>) : (ViewStatusBarBuilder) -> Unit {
  override fun invoke(builder: ViewStatusBarBuilder) {
    // The renderer is keyed by the editor view it captures
    builder.renderer(
      Runtime.closure(editorView, f = StatusBarRenderer(editorView))
    )
  }
}
