// Stand-in for the host's theme keys: a named value of the theme, with the value it has when no theme sets it.
package elnovia.model

data class ThemeKey<T>(val name: String, val default: T) {
  override fun toString(): String = name
}

/** The editor's colour scheme. */
object editorScheme {
  val diffDeleted = elnovia.model.components.editor.TextAttributesKey("diff.deleted", background = androidx.compose.ui.graphics.Color(0xFFFFD7D5))
}

/** The theme as the toolkit names it. */
typealias Theme = fleet.compose.theme.Theme
