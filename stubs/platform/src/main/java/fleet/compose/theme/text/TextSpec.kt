// Stand-in for the host's text specs: the font a style draws with.
package fleet.compose.theme.text

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.TextUnit
import fleet.compose.theme.Theme

data class FontSpec(val size: TextUnit)

data class TextSpec(val style: TextStyle, val fontSpec: FontSpec) {
  /** The style with [letterSpacing] between its letters. */
  fun copy(letterSpacing: TextUnit): TextStyle = style.copy(letterSpacing = letterSpacing)
}

fun textSpec(style: TextStyle): TextSpec = TextSpec(style, FontSpec(style.fontSize))

@JvmName("textSpecOf")
fun Theme.textSpec(style: TextStyle): TextSpec = fleet.compose.theme.text.textSpec(style)
