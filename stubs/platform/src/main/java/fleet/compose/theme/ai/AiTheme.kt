// Stand-in for the host's AI theme: the AI parts' colours and button styles.
package fleet.compose.theme.ai

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import elnovia.model.ThemeKey
import fleet.compose.theme.components.ButtonDecorations
import fleet.compose.theme.components.ButtonStyle

object AiThemeKeys {
  val aiAttachmentBackgroundDefault = ThemeKey("ai.attachment.background", Color(0xFFEDE7FB))
  val aiErrorBorder = ThemeKey("ai.error.border", Color(0xFFE55765))
  val aiErrorFill = ThemeKey("ai.error.fill", Color(0xFFFFF2F3))
  val aiIconBackground = ThemeKey("ai.icon.background", Color(0xFF7A4BE0))
  val aiIconBackgroundSecondary = ThemeKey("ai.icon.background.secondary", Color(0xFFB99BF8))
  val aiIconText = ThemeKey("ai.icon.text", Color.White)
  val aiInputFieldFocusOutlineDefault = ThemeKey("ai.input.focus.outline", Color(0xFF7A4BE0))
  val aiSnippetBorder = ThemeKey("ai.snippet.border", Color(0xFFDFE1E5))
  val aiSnippetEditorBackground = ThemeKey("ai.snippet.editor.background", Color(0xFFF7F8FA))
  val aiSnippetHeaderBackground = ThemeKey("ai.snippet.header.background", Color(0xFFEBECF0))
  val aiThreadBackground = ThemeKey("ai.thread.background", Color.White)
  val aiThreadBackgroundHovered = ThemeKey("ai.thread.background.hovered", Color(0xFFEDF3FF))
  val aiUserIconBackground = ThemeKey("ai.user.icon.background", Color(0xFF3574F0))
  val aiUserIconBackgroundSecondary = ThemeKey("ai.user.icon.background.secondary", Color(0xFF99B8F6))
  val aiUserIconText = ThemeKey("ai.user.icon.text", Color.White)
  val aiWarningBorder = ThemeKey("ai.warning.border", Color(0xFFE5A000))
  val aiWarningFill = ThemeKey("ai.warning.fill", Color(0xFFFFF8E3))
}

fun aiButtonStyle() = ButtonStyle(background = Color(0xFF7A4BE0), foreground = Color.White)
fun aiLargeButtonStyle() = aiButtonStyle().copy(decorations = ButtonDecorations(28.dp, 96.dp))
fun aiLargeSecondaryButtonStyle() = ButtonStyle(ButtonDecorations(28.dp, 96.dp), Color(0xFFEDE7FB), Color(0xFF4D2A9C))
fun aiLargeSquareButtonStyle() = aiLargeButtonStyle().copy(decorations = ButtonDecorations(28.dp, 28.dp))

@JvmName("aiLargeSecondaryButtonStyleIn")
fun Any.aiLargeSecondaryButtonStyle(): ButtonStyle = fleet.compose.theme.ai.aiLargeSecondaryButtonStyle()

/** The AI input field's colours in each of its states. */
fun aiTextInputColors() = elnovia.ui.components.textInputColors(Color(0xFFDFE1E5)).copy(focused = elnovia.ui.components.TextInputColors(Color(0xFF7A4BE0), Color.White))
