// Stand-in for the host's theme keys, with plain light-theme colours.
package fleet.compose.theme.keys

import androidx.compose.ui.graphics.Color
import elnovia.model.ThemeKey

object ThemeKeys {
  val textPrimary = ThemeKey("text.primary", Color(0xFF1E1F22))
  val textSecondary = ThemeKey("text.secondary", Color(0xFF6C707E))
  val textTertiary = ThemeKey("text.tertiary", Color(0xFF818594))
  val textAi = ThemeKey("text.ai", Color(0xFF7A4BE0))
  val aiSnippetEditorBackground = ThemeKey("ai.snippet.editor.background", Color(0xFFF7F8FA))
  val border = ThemeKey("border", Color(0xFFDFE1E5))
  val completionMatchBackground = ThemeKey("completion.match.background", Color(0xFFFFF3C2))
  val completionMatchText = ThemeKey("completion.match.text", Color(0xFF1E1F22))
  val inputFieldBackgroundDefault = ThemeKey("input.field.background.default", Color(0xFFFFFFFF))
  val islandBackground = ThemeKey("island.background", Color(0xFFF7F8FA))
  val listItemBackgroundHovered = ThemeKey("list.item.background.hovered", Color(0xFFEDF3FF))
  val listItemBackgroundSelected = ThemeKey("list.item.background.selected", Color(0xFFD5E1FF))
  val listItemCursorBorder = ThemeKey("list.item.cursor.border", Color(0xFF3574F0))
  val listItemTextDefault = ThemeKey("list.item.text.default", Color(0xFF1E1F22))
  val popupBackground = ThemeKey("popup.background", Color(0xFFFFFFFF))
  val tooltipTextPrimary = ThemeKey("tooltip.text.primary", Color(0xFFFFFFFF))
  val tooltipTextSecondary = ThemeKey("tooltip.text.secondary", Color(0xFFCED0D6))
}
