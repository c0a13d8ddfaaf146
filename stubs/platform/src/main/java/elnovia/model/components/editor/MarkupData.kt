// Stand-in for the host's editor markup: how a range of text is drawn.
package elnovia.model.components.editor

import androidx.compose.ui.graphics.Color

data class MarkupData(val name: String, val foreground: Color? = null, val background: Color? = null, val underline: Boolean = false)

/** How a highlighted range is drawn. */
data class TextAttributesKey(val name: String, val foreground: Color? = null, val background: Color? = null) {
  /** The theme key of the colour it is drawn in. */
  val key: elnovia.model.ThemeKey<Color> get() = elnovia.model.ThemeKey(name, background ?: foreground ?: Color.Transparent)
}

@kotlinx.serialization.Serializable
enum class RenderLineNumbers { On, Off, Relative }
