// Stand-in for the host's theme keys: a named value of the theme, with the value it has when no theme sets it.
package elnovia.model

data class ThemeKey<T>(val name: String, val default: T) {
  override fun toString(): String = name
}

/** The key of the icon named [name]. */
fun ThemeKey(name: String): ThemeKey<String> = ThemeKey(name, name)

/** The editor's colour scheme. */
object editorScheme {
  val diffDeleted = elnovia.model.components.editor.TextAttributesKey("diff.deleted", background = androidx.compose.ui.graphics.Color(0xFFFFD7D5))
  val diffAdded = elnovia.model.components.editor.TextAttributesKey("diff.added", background = androidx.compose.ui.graphics.Color(0xFFD5F5D5))
  val diffModified = elnovia.model.components.editor.TextAttributesKey("diff.modified", background = androidx.compose.ui.graphics.Color(0xFFD5E1FF))
  val invalid = elnovia.model.components.editor.TextAttributesKey("invalid", foreground = androidx.compose.ui.graphics.Color(0xFFE55765))
  val unknownProblem = elnovia.model.components.editor.TextAttributesKey("problem.unknown", foreground = androidx.compose.ui.graphics.Color(0xFFE55765))
  val error = elnovia.model.components.editor.TextAttributesKey("problem.error", foreground = androidx.compose.ui.graphics.Color(0xFFE55765))
  val warning = elnovia.model.components.editor.TextAttributesKey("problem.warning", foreground = androidx.compose.ui.graphics.Color(0xFFE5A000))
  val transparent = elnovia.model.components.editor.TextAttributesKey("transparent", background = androidx.compose.ui.graphics.Color.Transparent)
}

/** The theme as the toolkit names it. */
typealias Theme = fleet.compose.theme.Theme
